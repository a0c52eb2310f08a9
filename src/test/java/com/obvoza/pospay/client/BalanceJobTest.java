/*
 * Checks the balance service end to end: a purchase first lowers one card's balance, the balance
 * query must then print the lowered amount, and a keyed-in card that was never charged must still
 * show its full amount.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BalanceJobTest {

    @TempDir
    Path dataDir;

    @Test
    void balanceIsWhatTheServerComputedForTheCard() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            // Amounts are in minor units, so the 10000 purchase is 100.00, and the card's 10000.00
            // becomes the 9900.00 the next query must report.
            client.run("teliumPurchaseService amount=10000 posRef=000000000001");

            String out = client.run("teliumBalanceService amount=0 posRef=000000000002");
            assertTrue(out.contains("Amount        9900.00") && out.endsWith("OUTCOME teliumBalanceService OK 0"), out);

            // keyed in: the core balance service asks the server about another card, still untouched
            out = client.run("teliumBalanceService amount=0 posRef=000000000003 pan=5500000000000004 expiry=1229");
            assertTrue(out.contains("550000******0004") && out.contains("Amount        10000.00")
                    && out.endsWith("OUTCOME teliumBalanceService OK 0"), out);
        }
    }
}
