/*
 * Runs the same loyalty cash command twice on a terminal StandIn that reads a given loyalty card.
 * The first run reads the card, approves, and sends the card data to the terminal. The second run,
 * with the same posRef, is answered with a different event and has no card or transaction step.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoyaltyCashJobTest {

    @TempDir
    Path dataDir;

    @Test
    void loyaltyCardIsReadAndTheSamePosRefAgainIsIgnored() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal("--pan", "7080123456789013");
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String command = "teliumLoyaltyCashService amount=5000 cash=2000 posRef=000000000011";
            String out = client.run(command);
            assertTrue(out.contains("EVENT 1709") && out.contains("TRANSACTION APPROVED"), out);
            assertTrue(out.contains("Loyalty card  708012******9013"), out);
            assertTrue(out.contains("OUTCOME teliumLoyaltyCashService OK 0"), out);
            // The terminal StandIn must confirm that it received the masked loyalty card.
            terminal.await("Card data sent: 708012******9013");

            out = client.run(command);
            assertTrue(out.contains("EVENT 1708") && out.contains("OUTCOME teliumLoyaltyCashService OK 0"), out);
            // The trailing space keeps "EVENT 1 " from matching 1708 or 1709, so this checks that
            // no card prompt or transaction output came from the repeat.
            assertFalse(out.contains("EVENT 1 ") || out.contains("TRANSACTION"), out);
        }
    }
}
