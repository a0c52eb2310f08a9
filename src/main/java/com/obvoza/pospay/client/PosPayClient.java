package com.obvoza.pospay.client;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.ManualCardData;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.commons.util.PreAuthRequest;
import com.obvoza.pospay.client.commons.util.ReversalRequest;
import com.obvoza.pospay.client.core.CancelController;
import com.obvoza.pospay.client.core.PospayService;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.telium.voiceauth.MyntVoiceAuthorizationHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The ECR side of the client. It starts the Spring context and reads ECR commands from standard
 * input, one a line: {@code <service bean name> key=value ...}, for example
 * {@code teliumPurchaseService amount=10000 posRef=000000000001}. Each command runs the service's
 * reset and start on one worker thread, one service at a time, and prints the receipts of the
 * Telium transaction and then the outcome. {@code cancel} cancels the running service; otherwise,
 * while an ECR dialog or the voice authorization handler waits, the next line is its answer, and
 * {@code quit} stops the client.
 */
public class PosPayClient {

    private static final Logger LOG = LoggerFactory.getLogger(PosPayClient.class);

    final AnnotationConfigApplicationContext context;
    private final GenericInputRequestFactory dialogs;
    private final MyntVoiceAuthorizationHandler voiceAuthorization;
    /**
     * One worker thread runs the services strictly one at a time. A command typed while one runs
     * is queued behind it, not run beside it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * This is the future of the latest command only. The reading thread uses it to tell an answer
     * from a new command.
     */
    private Future<?> running;

    private static final Set<String> PRE_AUTH_SERVICES = Set.of(
            "teliumPreauthAdjustService", "teliumClosePreAuthService", "teliumDeletePreAuthService");

    public PosPayClient() {
        context = new AnnotationConfigApplicationContext(PosPayClientConfiguration.class);
        dialogs = context.getBean(GenericInputRequestFactory.class);
        voiceAuthorization = context.getBean(MyntVoiceAuthorizationHandler.class);
    }

    public static void main(String[] args) throws IOException {
        new PosPayClient().run(new BufferedReader(new InputStreamReader(System.in)));
        // Threads the services leave behind (a voice authorization's executor) must not keep the
        // client running after quit.
        System.exit(0);
    }

    public void run(BufferedReader in) throws IOException {
        System.out.println("READY");
        String line;
        // The checks run in order: cancel first, then a waiting dialog, then the voice
        // authorization code, then quit or a new command. So "quit" typed while a dialog waits
        // becomes that dialog's answer.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if ("cancel".equals(line)) {
                cancel();
            } else if (dialogs.isWaitingForAnswer()) {
                dialogs.answer(line);
            } else if (voiceAuthorization.isWaiting() && isRunning()) {
                setAuthorizationCode(line);
            } else if ("quit".equals(line)) {
                break;
            } else if (!line.isEmpty()) {
                submit(line);
            }
        }
        // Reached on quit or at the end of input.
        close();
    }

    /**
     * Queues one ECR command on the worker thread.
     */
    public synchronized Future<?> submit(String line) {
        // run passes trimmed, non-empty lines, so the first word is the service name. Splitting on
        // "=" with limit 2 keeps any "=" inside a value: "arn=a=b" gives arn -> "a=b". A word
        // without "=" maps to "", which number reads as 0.
        String[] words = line.split("\\s+");
        Map<String, String> values = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            values.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // This replaces the earlier future, so isRunning and cancel look only at the latest
        // command.
        running = worker.submit(() -> execute(words[0], values));
        return running;
    }

    /**
     * The voice authorization handler, when enabled, waits for the code without a dialog: the
     * typed line is that code.
     */
    private void setAuthorizationCode(String code) {
        try {
            // A rejected code is only logged at debug level, and nothing is printed to the ECR.
            voiceAuthorization.setAuthorizationCode(code);
        } catch (IllegalArgumentException e) {
            LOG.debug("Voice authorization code rejected", e);
        }
    }

    private boolean isRunning() {
        return running != null && !running.isDone();
    }

    private void cancel() {
        if (!isRunning()) {
            System.out.println("NOTHING TO CANCEL");
            return;
        }
        context.getBean(CancelController.class).cancel();
    }

    private void execute(String serviceName, Map<String, String> values) {
        // The stored transaction is read before the service runs, so printReceipts can tell
        // whether this command stored or rewrote it.
        Transaction before = findTransaction();
        String outcome;
        try {
            PospayService service = context.getBean(serviceName, PospayService.class);
            service.reset();
            outcome = "OK " + service.start(createRequest(serviceName, values));
        } catch (TransactionException e) {
            LOG.debug("Service " + serviceName + " failed", e);
            // Event id 0 means there is none, for example "TransactionFailedException No mileage
            // keyed in (event 1529)".
            outcome = e.getClass().getSimpleName() + " " + e.getMessage()
                    + (e.getEventId() == 0 ? "" : " (event " + e.getEventId() + ")");
        } catch (Exception e) {
            LOG.warn("Service " + serviceName + " failed", e);
            outcome = "ERROR " + e;
        }
        // This runs after a failure too, so the receipts of a stored declined transaction still
        // print before the outcome.
        printReceipts(before, findTransaction());
        System.out.println("OUTCOME " + serviceName + " " + outcome);
    }

    /**
     * Builds the request type that the service validates from the typed values: a reversal
     * request for the reversal, a pre-auth request for adjust, close and delete, else a financial
     * request.
     */
    private static PosPayRequest createRequest(String serviceName, Map<String, String> values) {
        PosPayRequest request;
        // Manual card data is built only when pan is given; expiry may then be null.
        ManualCardData card = values.containsKey("pan") ? new ManualCardData(values.get("pan"), values.get("expiry")) : null;
        if ("teliumReversalService".equals(serviceName)) {
            ReversalRequest reversal = new ReversalRequest();
            reversal.setPreviousAmount(number(values, "previousAmount"));
            request = reversal;
        } else if (PRE_AUTH_SERVICES.contains(serviceName)) {
            PreAuthRequest preAuth = new PreAuthRequest();
            preAuth.setAmount(number(values, "amount"));
            preAuth.setCurrency(values.get("currency"));
            preAuth.setTerminalId(number(values, "terminalId"));
            preAuth.setPreAuthId(values.get("preAuthId"));
            preAuth.setCardToken(values.get("cardToken"));
            preAuth.setManualCardData(card);
            request = preAuth;
        } else {
            FinancialRequest financial = new FinancialRequest();
            financial.setAmount(number(values, "amount"));
            financial.setCashBackAmount(number(values, "cashback"));
            financial.setTipAmount(number(values, "tip"));
            financial.setCashAmount(number(values, "cash"));
            financial.setCurrency(values.get("currency"));
            financial.setTerminalId(number(values, "terminalId"));
            financial.setVoiceAuthCode(values.get("authCode"));
            // A missing value, or anything but "true" in any case, gives false.
            financial.setRecurring(Boolean.parseBoolean(values.get("recurring")));
            financial.setOrderId(values.get("orderId"));
            financial.setPreAuthId(values.get("preAuthId"));
            financial.setCardToken(values.get("cardToken"));
            financial.setManualCardData(card);
            request = financial;
        }
        // These fields are common to all three request types.
        request.setPosRef(values.get("posRef"));
        request.setMerchantId(number(values, "merchantId"));
        request.setArn(values.get("arn"));
        request.setLoyaltyPan(values.get("loyaltyPan"));
        return request;
    }

    private static int number(Map<String, String> values, String key) {
        String value = values.get(key);
        // A missing or empty value gives 0. Text that is not an int, or is beyond the int range,
        // throws.
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /**
     * Prints the receipts of the Telium transaction when this command stored or rewrote them.
     */
    private void printReceipts(Transaction before, Transaction after) {
        // Nothing prints when nothing is stored, there is no customer receipt, or the id and
        // customer receipt are unchanged. String.valueOf lets a null receipt compare as "null". A
        // null before counts as newly stored.
        if (after == null || after.getCustomerReceipt() == null || (before != null && before.getId() == after.getId()
                && String.valueOf(before.getCustomerReceipt()).equals(String.valueOf(after.getCustomerReceipt())))) {
            return;
        }
        System.out.println("TRANSACTION " + (after.isApproved() ? "APPROVED" : "DECLINED"));
        System.out.println("RECEIPT customer\n" + after.getCustomerReceipt());
        if (after.getMerchantReceipt() != null) {
            System.out.println("RECEIPT merchant\n" + after.getMerchantReceipt());
        }
    }

    private Transaction findTransaction() {
        try {
            // Only the transaction stored in the scope "myntsdi" is read.
            return context.getBean(DataStore.class).getTransactionInScope("myntsdi");
        } catch (DataAccessException e) {
            LOG.warn("Could not read the stored transaction", e);
            // A null after prints nothing, and a null before makes any stored transaction count as
            // new.
            return null;
        }
    }

    public void close() {
        // shutdownNow interrupts a service that is still running instead of waiting for it.
        worker.shutdownNow();
        context.close();
    }
}
