/*
 * Opens the terminal first, with the pinBeforeAmount setting passed to the session, then sends a
 * purchase straight after and expects it to complete with an approval.
 */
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
    void purchaseTypedWhileTheTerminalOpensForPinCompletes() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server, Map.of("pinBeforeAmount", "true"))) {
            String opened = client.run("openPEDService");
            assertTrue(opened.contains("OUTCOME openPEDService OK 0"), opened);
            // The amount may come at once, while the terminal still waits for the card and the PIN.
            String out = client.run("teliumPurchaseService amount=10000 posRef=000000000031");
            // Event 550 may be printed during either command, so the check runs on both outputs
            // joined.
            assertTrue((opened + out).contains("EVENT 550"), opened + out);
            assertTrue(out.contains("TRANSACTION APPROVED") && out.contains("OUTCOME teliumPurchaseService OK 0"), out);
        }
    }
}
