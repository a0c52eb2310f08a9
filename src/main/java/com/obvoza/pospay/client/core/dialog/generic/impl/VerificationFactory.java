/*
 * Starts signature and forced-signature verification on background threads and runs blocking
 * terminal-input dialogs for the card expiry date and the customer id. Each signature run gets a
 * new SignatureHandler built from the injected collaborators and two configuration flags, and runs
 * on its own short-lived thread. Forced-signature runs share one single-thread executor, and the
 * future of the latest one is kept so that cancelForceSignatureHandler can stop it. getCustomerId
 * reads the stored transaction, runs the customer-id dialog, puts the answer on the request and
 * saves it.
 */
package com.obvoza.pospay.client.core.dialog.generic.impl;

import com.obvoza.pospay.client.core.CancelController;
import com.obvoza.pospay.client.core.ForceSignatureHandler;
import com.obvoza.pospay.client.core.ResponseProvider;
import com.obvoza.pospay.client.core.SignatureHandler;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequest;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.dialog.generic.VerificationHandler;
import com.obvoza.pospay.client.dialog.generic.VerificationResultHandler;
import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;
import com.obvoza.pospay.client.receipt.ReceiptUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VerificationFactory {

    private static final Logger LOG = LoggerFactory.getLogger(VerificationFactory.class);
    @Autowired
    private ReceiptUtils receiptUtils;

    @Autowired
    private VerificationResultHandler signatureResultHandler;

    @Autowired
    private VerificationResultHandler forceSignatureResultHandler;

    @Autowired
    private CancelController cancelController;

    @Autowired
    private GenericInputRequestFactory genericRequestFactory;

    @Autowired
    private DataStore dataStore;

    @Autowired
    private ResponseProvider responseProvider;

    /**
     * Both flags come from configuration and are handed unchanged to every SignatureHandler that
     * createSignatureHandler builds.
     */
    @Value("${supportsInputRequestResponse}")
    public boolean supportsInputRequestResponse;

    @Value("${supportsAddPrint}")
    public boolean supportsAddPrint;

    @Value("${input.forceSign.choiceValue.0}")
    private String forceSignature;

    /**
     * Has one thread, so forced-signature runs execute one after another, and a later submission
     * waits until the running one finishes.
     */
    private final ExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * Volatile because the submitting thread writes it and the cancelling thread reads it; each
     * submission overwrites it, so only the most recent run can be cancelled.
     */
    private volatile Future<?> forceSignatureHandlerFuture;

    /**
     * Returns as soon as the handler is submitted, while verification runs on another thread; the
     * handler is built with signatureResultHandler.
     */
    public void executeAsynchSignatureHandler() {
        VerificationHandler signatureHandler = createSignatureHandler(signatureResultHandler);
        executeAsynchVerificationHandler(signatureHandler);
    }

    /**
     * Builds a new handler on every call without running it, so a caller can supply its own result
     * handler and choose how to run verify().
     */
    public VerificationHandler createSignatureHandler(VerificationResultHandler resultHandler) {
        return new SignatureHandler(resultHandler, receiptUtils, cancelController, genericRequestFactory, dataStore,
                responseProvider, supportsInputRequestResponse, supportsAddPrint);
    }

    private void executeAsynchVerificationHandler(VerificationHandler verificationHandler) {
        // Each call creates a new single-thread executor that is not tracked, so a signature run
        // cannot be cancelled through this class. It is shut down once the run ends.
        ExecutorService signatureExecutor = Executors.newSingleThreadExecutor();
        signatureExecutor.submit(new Runnable() {

            @Override
            public void run() {
                verificationHandler.verify();
            }
        });
        // shutdown() only refuses new tasks; the submitted verify() still runs to its end, and
        // then the thread exits.
        signatureExecutor.shutdown();
    }

    /**
     * Returns right after queuing the run on the shared executor and records its future for
     * cancelForceSignatureHandler.
     */
    public void executeAsynchForceSignatureHandler() throws InterruptedException, ExecutionException {

        final ForceSignatureHandler forceSignatureHandler = new ForceSignatureHandler(genericRequestFactory,
                forceSignatureResultHandler, forceSignature);
        forceSignatureHandlerFuture = executor.submit(new Runnable() {

            @Override
            public void run() {
                forceSignatureHandler.verify();
            }
        });
    }

    public boolean cancelForceSignatureHandler() {

        // False when no run was ever queued or the latest one has already finished, so nothing is
        // interrupted.
        if ((forceSignatureHandlerFuture == null) || forceSignatureHandlerFuture.isDone()) {
            return false;
        }
        LOG.debug("Shutting down Force signature dialog");
        // cancel(true) interrupts the run if it has started and drops it if it is still queued; it
        // returns false if the run finished between the check and this call.
        return forceSignatureHandlerFuture.cancel(true);
    }

    /**
     * The transaction is read before the dialog, so the dialog is still shown when the read fails,
     * and the exception comes only after the dialog returns. A failed save is only logged: the id
     * stays on the in-memory request and the method returns normally.
     */
    public void getCustomerId() throws TransactionFailedException {
        // This can be null when the read fails, which aborts the transaction as a failed dialog does.
        Transaction transaction = getTransaction();
        String customerId = null;
        customerId = executeSynchronousCustomerIdDialog();
        if (customerId == null || transaction == null) {
            throw new TransactionFailedException("Transaction aborted");
        }
        transaction.getRequest().setCardOwnerID(customerId);
        try {
            dataStore.save(transaction);
        } catch (DataAccessException e) {
            LOG.error("Could not save card owner id in database");
        }
    }

    /**
     * Synchronized on this instance, so concurrent expiry-date dialogs run one at a time. Null
     * means the dialog threw GenericInputRequestException, gave no answer, or answered with
     * something other than a String.
     */
    public synchronized String executeSynchronousExpireDateDialog() {

        GenericInputRequest request = genericRequestFactory.newRequest(XMLInputType.REQUEST_EXPIRE_DATE);

        Object response = null;

        try {
            response = request.execute();

        } catch (GenericInputRequestException e) {
            LOG.warn("Could not execute Expire Date dialog");
        }

        String textResponse = null;

        if (response == null) {
            LOG.info("Response from ECR set to null");
        } else if (response instanceof String) {
            LOG.info("Response from ECR received.");
            textResponse = (String) response;
        } else {
            LOG.warn("Invalid response from ECR: " + response);
        }

        return textResponse;
    }

    /**
     * Handles responses the same way as the expiry-date dialog, for the CUSTOMER_ID input type;
     * getCustomerId treats a null result as an aborted transaction.
     */
    public String executeSynchronousCustomerIdDialog() {

        GenericInputRequest request = genericRequestFactory.newRequest(XMLInputType.CUSTOMER_ID);

        Object response = null;

        try {
            response = request.execute();

        } catch (GenericInputRequestException e) {
            LOG.warn("Could not execute Customer Id dialog");
        }

        String textResponse = null;

        if (response == null) {
            LOG.info("Response from ECR set to null");
        } else if (response instanceof String) {
            LOG.info("Response from ECR received.");
            textResponse = (String) response;
        } else {
            LOG.warn("Invalid response from ECR: " + response);
        }

        return textResponse;
    }

    /**
     * Returns null instead of passing on DataAccessException.
     */
    private Transaction getTransaction() {
        Transaction transaction = null;
        try {
            transaction = dataStore.getTransaction();
        } catch (DataAccessException e) {
            LOG.error("Could not retrieve Transaction from database");
        }
        return transaction;
    }

}
