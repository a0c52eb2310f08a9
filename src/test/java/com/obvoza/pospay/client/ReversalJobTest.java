/*
 * Reverses the last purchase and checks that a reversal is accepted once, and only with the
 * matching posRef and amount. It also checks that reversal still works after the session restarts
 * on the same data directory. The StandIns sit in an outer try so both sessions share one server
 * and terminal.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReversalJobTest {

    @TempDir
    Path dataDir;

    @Test
    void lastTransactionIsReversedOnceAndOnlyWithItsPosRefAndAmount() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal()) {
            try (ClientSession client = new ClientSession(dataDir, terminal, server)) {
                client.run("teliumPurchaseService amount=10000 posRef=000000000001");
                String out = client.run("teliumReversalService posRef=000000000001 previousAmount=10000");
                assertTrue(out.contains("EVENT 1710") && out.endsWith("OUTCOME teliumReversalService OK 0"), out);
                // The server StandIn must log a 0400 message for the reversal.
                server.await("0400 ");

                out = client.run("teliumReversalService posRef=000000000001 previousAmount=10000");
                // Reversing the same transaction again is refused with event 1543.
                assertTrue(out.endsWith("was a manual reversal. (event 1543)"), out);

                client.run("teliumPurchaseService amount=10000 posRef=000000000002");
                out = client.run("teliumReversalService posRef=000000000002 previousAmount=9999");
                // A wrong amount still prints a customer receipt, with -- as the response.
                assertTrue(out.contains("RECEIPT customer") && out.contains("Response      --")
                        && out.endsWith("The amount is not the same as in the last transaction. (event 1543)"), out);
                // A posRef other than the last purchase's is refused even when the amount matches.
                out = client.run("teliumReversalService posRef=000000000003 previousAmount=10000");
                assertTrue(out.endsWith("The posRef is not the same as in the last transaction. (event 1543)"), out);
            }
            // restarted on the same data: the purchase is still the last transaction
            try (ClientSession client = new ClientSession(dataDir, terminal, server)) {
                String out = client.run("teliumReversalService posRef=000000000002 previousAmount=10000");
                assertTrue(out.contains("EVENT 1710") && out.endsWith("OUTCOME teliumReversalService OK 0"), out);
            }
        }
    }
}
