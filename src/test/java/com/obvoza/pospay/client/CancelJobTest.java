package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CancelJobTest {

    @TempDir
    Path dataDir;

    /**
     * Job 18: cancel typed while the terminal waits for the PIN, then while the client waits for
     * the ECR's auth code; each reaches the terminal and the client takes the next command. Also:
     * the terminal gone mid-transaction ends the exchange with 1561.
     */
    @Test
    void cancelReachesTheTerminalAndTheClientIsReadyAgain() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            client.type("teliumPurchaseService amount=10000 posRef=000000000181");
            // EVENT 3 is the terminal waiting for the PIN.
            client.await("EVENT 3 ");
            assertCancelled(client, terminal);

            // This amount makes the client ask the ECR for a voice authorisation code, so the
            // cancel arrives while the client waits on the ECR.
            client.type("teliumPurchaseService amount=600000 posRef=000000000182");
            client.await("INPUT Voice authorisation");
            assertCancelled(client, terminal);

            client.type("teliumPurchaseService amount=10000 posRef=000000000183");
            client.await("EVENT 3 ");
            terminal.close();
            client.await("EVENT 1561 ");
            // The command still ends with an OK outcome after the 1561 event, so the client takes
            // the next command.
            client.await("OUTCOME teliumPurchaseService OK");
        }
    }

    private static void assertCancelled(ClientSession client, StandIn terminal) throws Exception {
        String out = client.run("cancel");
        terminal.await("Cancel from the ECR accepted");
        assertTrue(out.contains("EVENT 1510 ") && out.contains("TRANSACTION DECLINED"), out);
    }
}
