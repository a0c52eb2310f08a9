/*
 * Sends stored offline transactions through the terminal, then checks that the RequestService
 * bean, read from the session's application context, is back in READY. It then checks that
 * reconciliation is refused as not implemented.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvoza.pospay.client.telium.RequestService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendOfflinesAndReconciliationJobsTest {

    @TempDir
    Path dataDir;

    @Test
    void offlinesAreSentAndReconciliationIsRejected() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            String out = client.run("teliumSendOfflinesService");
            assertTrue(out.contains("EVENT 1907") && out.contains("OUTCOME teliumSendOfflinesService OK 0"), out);
            // The terminal StandIn must report that all offlines were sent before the state is
            // read.
            terminal.await("ALL OFFLINES SENT");
            assertEquals(RequestService.State.READY, client.context().getBean(RequestService.class).getState());

            out = client.run("teliumReconciliationService");
            assertTrue(out.contains("OUTCOME teliumReconciliationService TransactionRejectedException "
                    + "Service Reconciliation is not yet implemented"), out);
        }
    }
}
