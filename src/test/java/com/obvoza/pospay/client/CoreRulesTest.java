/*
 * Exercises the client's core beans directly through one shared session with no terminal or
 * server: event lines, ECR dialogs, the cancel switch, receipts of a stored transaction, server
 * requests built from ECR requests, and the embedded service runner. All tests share the console
 * cursor, so each awaits only lines printed after earlier ones. Dialogs run on a thread of their
 * own through ask, which returns once the INPUT line shows the question is out.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.ManualCardData;
import com.obvoza.pospay.client.core.CancelController;
import com.obvoza.pospay.client.core.EmbeddedServiceRunner;
import com.obvoza.pospay.client.core.FinancialUtils;
import com.obvoza.pospay.client.core.ServiceController;
import com.obvoza.pospay.client.core.ServiceListener;
import com.obvoza.pospay.client.core.exceptions.ServiceNotRunningException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.AcquirerResponse;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.receipt.ReceiptUtils;
import com.obvoza.pospay.client.standin.MobilePayStandIn;
import com.obvoza.pospay.client.telium.state.StateObserver;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;

/**
 * The client's core parts as the services use them: events, ECR dialogs, receipts, server
 * requests, the cancel switch and the embedded service runner.
 */
class CoreRulesTest {

    private static final String PAN = "4111111111111111";

    @TempDir
    static Path dataDir;
    static ClientSession client;
    static ApplicationContext context;
    /**
     * Thread of the dialog opened last by ask, kept so a test can interrupt it.
     */
    static Thread asking;

    @BeforeAll
    static void start() throws Exception {
        client = new ClientSession(dataDir, null, null);
        context = client.context();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
    }

    @Test
    void eachEventIsOneLineWithItsOwnOrItsBundleText() {
        EventDispatcher events = context.getBean(EventDispatcher.class);
        events.fireEvent(1);
        // Event 1 prints its bundle text after the number; 4242 has none, so its line is the
        // number alone.
        assertEquals("EVENT 1 Insert or swipe the card", client.await("EVENT 1"));
        events.fireEvent(4242);
        assertEquals("EVENT 4242", client.await("EVENT 4242"));
        // Given text has its line break and outer spaces collapsed: "PAN 4111\n  EXP 1230 " prints
        // as "PAN 4111 EXP 1230".
        events.fireEvent(1902, "PAN 4111\n  EXP 1230 ");
        assertEquals("EVENT 1902 PAN 4111 EXP 1230", client.await("EVENT 1902"));
        // Arguments fill the bundle pattern of 2001; 4243 has no pattern, so its arguments are
        // printed joined by a space.
        events.fireEvent(2001, new Object[]{"+47 22 00 00 00", "4111"});
        assertEquals("EVENT 2001 Call +47 22 00 00 00 for the authorisation code, card 4111", client.await("EVENT 2001"));
        events.fireEvent(4243, new Object[]{"no", "pattern"});
        assertEquals("EVENT 4243 no pattern", client.await("EVENT 4243"));
    }

    @Test
    void aDialogReturnsTheEcrsAnswerOrEndsWhenCancelled() throws Exception {
        GenericInputRequestFactory dialogs = context.getBean(GenericInputRequestFactory.class);
        FutureTask<Object> dialog = ask(XMLInputType.CUSTOMER_ID);
        assertTrue(dialogs.isWaitingForAnswer());
        dialogs.answer("42");
        assertEquals("42", dialog.get(5, TimeUnit.SECONDS));
        assertFalse(dialogs.isWaitingForAnswer());

        dialog = ask(XMLInputType.CUSTOMER_ID);
        // A null answer ends the dialog with a null result.
        dialogs.answer(null);
        assertNull(dialog.get(5, TimeUnit.SECONDS));

        FutureTask<Object> cancelled = ask(XMLInputType.VOICE_AUTHORIZATION);
        // An interrupt of the asking thread makes execute fail with GenericInputRequestException,
        // which FutureTask wraps in ExecutionException, and the factory stops waiting.
        asking.interrupt();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> cancelled.get(5, TimeUnit.SECONDS));
        assertInstanceOf(GenericInputRequestException.class, failure.getCause());
        assertFalse(dialogs.isWaitingForAnswer());
    }

    @Test
    void cancelIsTakenOnlyOnceAServiceHasStartedAndClosesItsDialog() throws Exception {
        CancelController cancel = context.getBean(CancelController.class);
        ServiceController services = context.getBean(ServiceController.class);
        FutureTask<Object> dialog = ask(XMLInputType.REQUEST_EXPIRE_DATE);
        // With no service running, cancelInput throws and a cancel before setAllowed(true) leaves
        // the flag unset.
        assertThrows(ServiceNotRunningException.class, services::cancelInput);
        cancel.cancel();
        assertFalse(cancel.isCancelled());

        cancel.setAllowed(true);
        cancel.cancel();
        assertTrue(cancel.isCancelled());
        // An accepted cancel also prints event 30; cancelInput then ends the open dialog with
        // null.
        client.await("EVENT 30 Nothing to cancel");
        services.cancelInput();
        assertNull(dialog.get(5, TimeUnit.SECONDS));
        // setAllowed(true) clears the cancelled flag again, so the next service starts
        // uncancelled.
        cancel.setAllowed(true);
        assertFalse(cancel.isCancelled());
    }

    @Test
    void receiptsOfAStoredTransactionShowTheMaskedCardAmountsAuthCodeAndOutcome() throws Exception {
        ServerRequest request = new ServerRequest();
        request.setServiceName("Purchase");
        request.setPosReference("000000000001");
        // Amount type 0 is the purchase and type 1 the cashback: 12000 and 2000 must print as
        // 120.00 and 20.00.
        request.setAmounts(Set.of(new Amount(12000, 0), new Amount(2000, 1)));
        Track card = new Track();
        card.setPan(PAN);
        request.setTrackData(card);
        request.setAuthCode("017919");
        Transaction transaction = new Transaction("myntsdi");
        transaction.setRequest(request);
        AcquirerResponse response = new AcquirerResponse();
        response.setResponseCode("00");
        transaction.setResponse(response);
        DataStore store = context.getBean(DataStore.class);
        // Saved in scope myntsdi and read back by that scope, so the receipt is built from the
        // stored copy.
        store.save(transaction);

        Transaction stored = store.getTransactionInScope("myntsdi");
        ReceiptUtils receipts = context.getBean(ReceiptUtils.class);
        // Arguments 0, 1 must give an APPROVED receipt and 1, 2 a DECLINED one for the same
        // transaction.
        String approved = receipts.createReceiptResponse(stored, 0, 1).getResponseDataPr1();
        for (String line : new String[]{"Merchant      10203040", "POS ref       000000000001", "PAN           411111******1111",
                "Amount        120.00", "Cashback      20.00", "Auth code     017919", "Response      00", "APPROVED"}) {
            assertTrue(approved.contains(line + "\n"), line + " missing in\n" + approved);
        }
        // The clear PAN must appear nowhere on the receipt, only its masked form.
        assertFalse(approved.contains(PAN), approved);
        assertTrue(receipts.createReceiptResponse(stored, 1, 2).getResponseDataPr1().endsWith("\nDECLINED\n"));
    }

    @Test
    void aServerRequestCarriesTheEcrsRequest() {
        FinancialRequest ecr = new FinancialRequest(10000, "578", 0, 0, "000000000007");
        ecr.setCashBackAmount(2000);
        ecr.setTipAmount(500);
        ecr.setLoyaltyPan("7080001234567890");
        ecr.setCardToken("TOKEN1");
        ecr.setArn("ARN123");
        ecr.setRecurring(true);
        ecr.setManualCardData(new ManualCardData(" " + PAN + " ", "1230"));
        FinancialUtils utils = context.getBean(FinancialUtils.class);
        // Worked: the keyed Balance request gets processing code 31 and a type 0 amount of 10000 +
        // 2000 cashback + 500 tip = 12500, with cashback as type 1 and tip as type 2; entry mode
        // is 0, the PAN loses its outer spaces, and expiry 1230 is stored as 3012.
        ServerRequest keyed = utils.createRequest("Balance", null, ecr, null);
        assertEquals("31", keyed.getProcessingCode());
        assertEquals(Set.of(new Amount(12500, 0), new Amount(2000, 1), new Amount(500, 2)), keyed.getAmounts());
        assertEquals(0, keyed.getEntryMode());
        assertEquals(PAN, keyed.getTrackData().getPan());
        assertEquals("3012", keyed.getTrackData().getExpireDate());
        assertEquals(String.join(",", "000000000007", "578", "7080001234567890", "TOKEN1", "ARN123", "true"),
                String.join(",", keyed.getPosReference(), keyed.getCurrency(), keyed.getLoyaltyPan(),
                        keyed.getCardToken(), keyed.getArn(), "" + keyed.getRecurring()));

        // With a blank keyed PAN and a track passed in, the given processing code 09 is kept,
        // entry mode is 1 and the track data is that Track object itself.
        ecr.setManualCardData(new ManualCardData(" ", "12/30"));
        Track loyaltyCard = new Track();
        ServerRequest read = utils.createRequest("Purchase", "09", ecr, loyaltyCard);
        assertEquals("09", read.getProcessingCode());
        assertEquals(1, read.getEntryMode());
        assertEquals(loyaltyCard, read.getTrackData());
    }

    @Test
    void theEmbeddedServiceRunsAloneAndReportsItsEndPaidOrCancelled() throws Exception {
        EmbeddedServiceRunner runner = context.getBean(EmbeddedServiceRunner.class);
        MobilePayStandIn mobilePay = context.getBean(MobilePayStandIn.class);
        BlockingQueue<String> told = new LinkedBlockingQueue<>();
        ServiceListener listener = new ServiceListener() {
            public void handleNotifications(int state) {
                told.add("state " + state);
            }

            public void cancelEmbeddedService() {
            }

            public void serviceComplete(boolean result) {
                told.add("complete " + result);
            }
        };
        // Only one embedded service runs at a time: a second start while the first runs returns
        // false.
        assertTrue(runner.start(mobilePay, null, listener));
        assertFalse(runner.start(mobilePay, null, listener));
        // The state RECEIVED_CARDDATA reaches the listener as handleNotifications(2).
        context.getBean(StateObserver.class).notifyListener(StateObserver.RECEIVED_CARDDATA);
        assertEquals("state 2", told.poll(5, TimeUnit.SECONDS));
        mobilePay.setPaid(true);
        // Payment ends the service with serviceComplete(true); a cancel of a later run ends it
        // with serviceComplete(false).
        assertEquals("complete true", told.poll(5, TimeUnit.SECONDS));

        mobilePay.setPaid(false);
        assertTrue(runner.start(mobilePay, null, listener));
        runner.cancel();
        assertEquals("complete false", told.poll(5, TimeUnit.SECONDS));
        // After COMPLETE a further cancel must report nothing; the 200 ms poll checks that no
        // callback arrives.
        context.getBean(StateObserver.class).notifyListener(StateObserver.COMPLETE);
        runner.cancel();
        assertNull(told.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Opens the dialog on a thread of its own, as a service would, and waits for its question.
     */
    private static FutureTask<Object> ask(XMLInputType question) {
        // FutureTask lets the test read either the dialog's answer or the exception of execute
        // through get with a timeout.
        FutureTask<Object> dialog = new FutureTask<>(
                () -> context.getBean(GenericInputRequestFactory.class).newRequest(question).execute());
        asking = new Thread(dialog);
        asking.start();
        // The dialog is open once its INPUT line is out, so the caller can answer or interrupt it
        // right away.
        client.await("INPUT ");
        return dialog;
    }
}
