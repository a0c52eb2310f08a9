package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.standin.MobilePayStandIn;
import com.obvoza.pospay.client.telium.services.impl.AsyncPurchaseHandler;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 23: the MobilePay purchase that runs beside the card transaction, driven through
 * AsyncPurchaseHandler's public calls as the ECR's integration makes them.
 */
class AsyncPurchaseJobTest {

    @TempDir
    Path dataDir;

    @Test
    void mobilePayRunsBesideTheCardAndReportsItsEnd() throws Exception {
        try (StandIn server = StandIn.server(); StandIn terminal = StandIn.terminal();
             ClientSession client = new ClientSession(dataDir, terminal, server)) {
            AsyncPurchaseHandler handler = client.context().getBean(AsyncPurchaseHandler.class);
            MobilePayStandIn mobilePay = client.context().getBean(MobilePayStandIn.class);
            FinancialRequest request = new FinancialRequest();
            request.setPosRef("000000000023");
            handler.prepareAsyncTransaction(request);

            // Paid while the card transaction runs: the card transaction is aborted on the terminal.
            client.type("teliumPurchaseService amount=10000 posRef=000000000023");
            // EVENT 1 asks for the card, so the card transaction is under way before the async
            // payment starts.
            client.await("EVENT 1 ");
            handler.startAsyncPayment();
            mobilePay.setPaid(true);
            terminal.await("Cancel from the ECR accepted");
            client.await("OUTCOME teliumPurchaseService OK");
            // Reset before the next start, which would otherwise be paid at once.
            mobilePay.setPaid(false);

            // Unpaid: the card side stops waiting for it and cancels it; its end releases the wait.
            handler.startAsyncPayment();
            assertTrue(handler.isEmbeddedServiceRunning());
            Thread waiter = new Thread(() -> handler.waitForEmbeddedServiceToFinnish(true));
            waiter.start();
            // Cancel only once the waiter sleeps in its timed wait; an earlier cancel could end
            // the service before the wait began, and the release would go untested.
            while (waiter.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
            handler.cancel();
            // The join is bounded so that a wait that is never released fails the assertion below
            // instead of hanging the test.
            waiter.join(5000);
            assertFalse(waiter.isAlive());

            // With MobilePay disabled, starting the payment is reported to the ECR as EVENT 204.
            mobilePay.setEnabled(false);
            handler.startAsyncPayment();
            client.await("EVENT 204 ");
        }
    }
}
