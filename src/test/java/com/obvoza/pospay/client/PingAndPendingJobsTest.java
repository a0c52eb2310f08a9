/*
 * Covers the ping and pending-request jobs. A teliumPingService run fetches pending requests from
 * the server StandIn, and its --pending option picks the request, so the pending tests ping first.
 * teliumPendingRequestService then carries the request out once, and a second call finds nothing
 * left.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PingAndPendingJobsTest {

    @TempDir
    Path dataDir;

    @Test
    void serverAndTerminalPingedThenAStoppedServerReported() throws Exception {
        // The core property points at this test's temporary directory, where the first ping writes
        // the .installed marker. The finally block clears the property so later tests do not see
        // it.
        System.setProperty("core", dataDir.toString());
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String out = client.run("teliumPingService");
            assertTrue(out.contains("EVENT 119") && out.contains("EVENT 1905"), out);
            assertTrue(out.contains("OUTCOME teliumPingService OK 0"), out);
            assertTrue(Files.exists(dataDir.resolve(".installed")));
            // The terminal StandIn must log that it answered a server ping, showing that the ping
            // went through the terminal as well.
            terminal.await("Server ping answered");
            out = client.run("pppPingService");
            assertTrue(out.contains("EVENT 1905") && out.contains("OUTCOME pppPingService OK 0"), out);

            // Closing the server StandIn inside the session makes the next ping fail while the
            // terminal stays up.
            server.close();
            out = client.run("teliumPingService");
            assertTrue(out.contains("OUTCOME teliumPingService TransactionFailedException Server ping failed"), out);
        } finally {
            System.clearProperty("core");
        }
    }

    @Test
    void pendingTmsRequestRunsTheTmsConnectionThenNoneIsLeft() throws Exception {
        try (StandIn server = StandIn.server("--pending", "0"); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            client.run("teliumPingService");
            String out = client.run("teliumPendingRequestService");
            assertTrue(out.contains("EVENT 120") && out.contains("OUTCOME teliumPendingRequestService OK 0"), out);
            terminal.await("TMS connection");

            out = client.run("teliumPendingRequestService");
            assertTrue(out.contains("OUTCOME teliumPendingRequestService OK 0"), out);
            // Once the request has been handled, a second call prints no event at all.
            assertFalse(out.contains("EVENT"), out);
        }
    }

    @Test
    void pendingLogRequestWritesOneDumpPerType() throws Exception {
        try (StandIn server = StandIn.server("--pending", "2"); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            client.run("teliumPingService");
            assertTrue(client.run("teliumPendingRequestService").contains("OUTCOME teliumPendingRequestService OK 0"));
            try (Stream<Path> files = Files.list(dataDir.resolve("terminaldump"))) {
                // Dump files carry their type as the second dash-separated part of the name.
                // Sorting makes the check independent of the order in which files are listed.
                List<String> types = files.map(file -> file.getFileName().toString().split("-")[1])
                        .sorted().collect(Collectors.toList());
                assertEquals(List.of("config", "log"), types);
            }
        }
    }
}
