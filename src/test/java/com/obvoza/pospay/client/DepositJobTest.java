/*
 * Runs two deposits through a ClientSession wired to a server StandIn and a terminal StandIn,
 * built over a temporary data directory and closed in reverse order by try-with-resources. The
 * first deposit uses the card the terminal StandIn reads, and the second passes pan and expiry in
 * the command.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DepositJobTest {

    @TempDir
    Path dataDir;

    @Test
    void depositIsApprovedAndStoredOnTheTerminalAndKeyedIn() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            // Without pan= the receipt shows the terminal's card, masked to its first six and last
            // four digits.
            String out = client.run("teliumDepositService amount=10000 posRef=000000000001");
            assertTrue(out.contains("TRANSACTION APPROVED") && out.contains("Type          Deposit")
                    && out.contains("411111******1111") && out.endsWith("OUTCOME teliumDepositService OK 0"), out);

            // keyed in: the core deposit service sends the typed card straight to the server
            out = client.run("teliumDepositService amount=10000 posRef=000000000002 pan=5500000000000004 expiry=1229");
            assertTrue(out.contains("TRANSACTION APPROVED") && out.contains("Type          Deposit")
                    && out.contains("550000******0004") && out.endsWith("OUTCOME teliumDepositService OK 0"), out);
            // The server StandIn must log a request with field 2 holding the masked keyed-in PAN
            // and field 3 as given, which shows that the typed card reached the server.
            server.await("2=550000******0004 3=210000");
        }
    }
}
