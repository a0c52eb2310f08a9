package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenPEDJobTest {

    @TempDir
    Path dataDir;

    @Test
    void terminalOpenedForPinFirstThenThePurchaseCompletes() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server, Map.of("pinBeforeAmount", "true"))) {
            String out = client.run("openPEDService");
            assertTrue(out.contains("OUTCOME openPEDService OK 0"), out);
            // The service returns at once; the terminal's answer (550) may come before or after.
            if (!out.contains("EVENT 550")) {
                client.await("EVENT 550");
            }
            terminal.await("PIN entry device open");

            out = client.run("teliumPurchaseService amount=10000 posRef=000000000031");
            assertTrue(out.contains("TRANSACTION APPROVED") && out.contains("OUTCOME teliumPurchaseService OK 0"), out);
        }
    }
}
