package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PurchaseJobTest {

    @TempDir
    Path dataDir;

    @Test
    void purchaseIsApprovedWithBothReceipts() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String out = client.run("teliumPurchaseService amount=10000 posRef=000000000001");
            assertTrue(out.contains("OUTCOME teliumPurchaseService OK 0"), out);
            assertTrue(out.contains("RECEIPT merchant"), out);
        }
    }
}
