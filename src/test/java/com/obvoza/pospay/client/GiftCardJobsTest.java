/*
 * Runs gift card activation, its void and verification in turn on the same posRef and card. Each
 * must approve with the masked card and end in an OK outcome for that service. The test then shows
 * that an activation without a card is refused.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GiftCardJobsTest {

    @TempDir
    Path dataDir;

    @Test
    void giftCardIsActivatedVoidedAndVerified() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            for (String service : new String[] {"activationService", "teliumVoidActivateService", "verificationService"}) {
                String out = client.run(service + " amount=5000 posRef=000000000001 pan=6280000000000008");
                assertTrue(out.contains("TRANSACTION APPROVED") && out.contains("628000******0008")
                        && out.endsWith("OUTCOME " + service + " OK 0"), out);
            }
            // With no pan= given, the activation ends in this rejection instead of an outcome
            // line.
            String out = client.run("activationService amount=5000 posRef=000000000002");
            assertTrue(out.endsWith("TransactionRejectedException No reference number present, aborting activate service"), out);
        }
    }
}
