/*
 * State entered once a request has gone to the terminal; it reacts to the terminal's callbacks
 * until the transaction completes, is cancelled or is aborted. Each callback gets a
 * StateTransition and either switches to a new state built by StateFactory or queues an action
 * (Cancel, AddAdditionalData, HandleCompleteResponse) on StateProcessingQueue for later
 * processing. The terminalWaitingForECR flag links waitForECR to handleCancelResponse. It is set
 * when the terminal asks for the ECR and cleared once additional data is queued, so a rejected
 * duplicate-cancel can still resume by sending that data. Card-data verification and voice
 * authorization run on one-off single-thread executors, so the calling thread does not wait for
 * them.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.core.VoiceAuthorizationHandler;
import com.obvoza.pospay.client.core.dialog.generic.impl.VerificationFactory;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.BufferedCardData;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.dialog.generic.impl.GenericInputRequestExecutor;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.services.TransactionManagementService;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.carddata.CardDataHandler;
import com.obvoza.pospay.client.telium.dialog.ContinueTransactionHandler;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionStatus;
import com.obvoza.pospay.client.telium.request.ContinueRequest;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.request.PinBypassRequest;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.exceptions.StateException;
import com.obvoza.pospay.client.telium.stateprocessing.queue.AddAdditionalData;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleCompleteResponse;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.telium.util.DuplicateTransactionHandler;
import com.obvoza.pospay.client.util.PanUtils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.pospay.common.additionaldata.AdditionalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestSentState extends NullState {

    private static final Logger LOG = LoggerFactory.getLogger(RequestSentState.class);

    private StateFactory stateFactory;

    private MyntTerminal terminal;

    private DataStore dataStore;

    private StateProcessingQueue stateProcessingQueue;

    private VoiceAuthorizationHandler voiceAuthorizationHandler;

    private TransactionManagementService transactionManagementService;

    private final EventDispatcher eventDispatcher;

    private CardDataHandler cardDataHandler;

    private ContinueTransactionHandler continueTransactionHandler;

    private int multiMerchantId;

    private boolean ecrContinueOnCardInfo;

    private VerificationFactory verificationFactory;

    private DuplicateTransactionHandler duplicateTransactionHandler;

    private AdditionalData additionalData;

    private CardExtensionData cardExtensionData;

    private boolean cardExtensionsEnabled;

    /**
     * True from a waitForECR call until additional data has been queued; a rejected cancel only
     * resends additional data while this is set.
     */
    private boolean terminalWaitingForECR = false;

    /**
     * When true, cancel sends the request but stays in this state, so handleCancelResponse here
     * deals with the terminal's answer.
     */
    private boolean useNewCancelResponse;

    private TerminalCancelHandler terminalCancelHandler;

    private GenericInputRequestExecutor genericInputRequestExecutor;

    public RequestSentState(StateFactory stateFactory, MyntTerminal terminal,
            DataStore dataStore, StateProcessingQueue stateProcessingQueue,
            VoiceAuthorizationHandler voiceAuthorizationHandler,
            TransactionManagementService transactionManagementService, EventDispatcher eventDispatcher,
            CardDataHandler cardDataHandler, ContinueTransactionHandler continueTransactionHandler,
            int multiMerchantId, boolean ecrContinueOnCardInfo, VerificationFactory verificationFactory,
            DuplicateTransactionHandler duplicateTransactionHandler, AdditionalData additionalData,
            CardExtensionData cardExtensionData, boolean cardExtensionsEnabled,
            boolean useNewCancelResponse, TerminalCancelHandler terminalCancelHandler,
            GenericInputRequestExecutor genericInputRequestExecutor) {
        this.stateFactory = stateFactory;
        this.terminal = terminal;
        this.dataStore = dataStore;
        this.stateProcessingQueue = stateProcessingQueue;
        this.voiceAuthorizationHandler = voiceAuthorizationHandler;
        this.transactionManagementService = transactionManagementService;
        this.eventDispatcher = eventDispatcher;
        this.cardDataHandler = cardDataHandler;
        this.continueTransactionHandler = continueTransactionHandler;
        this.multiMerchantId = multiMerchantId;
        this.ecrContinueOnCardInfo = ecrContinueOnCardInfo;
        this.verificationFactory = verificationFactory;
        this.duplicateTransactionHandler = duplicateTransactionHandler;
        this.additionalData = additionalData;
        this.cardExtensionData = cardExtensionData;
        this.cardExtensionsEnabled = cardExtensionsEnabled;
        this.useNewCancelResponse = useNewCancelResponse;
        this.terminalCancelHandler = terminalCancelHandler;
        this.genericInputRequestExecutor = genericInputRequestExecutor;
        // The context's changeStateTo reads this value to log the change and to tell an ABORT
        // state apart when returning to ready.
        setState(RequestService.State.REQUEST_SENT);
    }

    @Override
    public void waitForECR(StateTransition stateTransition) {
        // Set before the duplicate check, so that if the Cancel queued below is rejected,
        // handleCancelResponse still sends the additional data.
        terminalWaitingForECR = true;
        // Balance requests skip the duplicate check entirely; for other services a lookup failure
        // inside either helper counts as "not a duplicate".
        if (!isBalanceService() && isDuplicateTransaction()) {
            // A contactless duplicate is only logged and the transaction goes on to the
            // additional-data step below.
            if (isContactless()) {
                LOG.info("Ignoring contacless duplicate transaction");
            } else {
                // The handler decides whether a detected duplicate is cancelled; if it returns
                // false, the flow falls through to sending additional data as normal.
                if (duplicateTransactionHandler.handle()) {
                    LOG.info("Duplicate transaction, attemting to cancel the transaction..");
                    eventDispatcher.fireEvent(1527);
                    stateProcessingQueue.putProcessQueueAction(new Cancel());
                    // Returning here leaves terminalWaitingForECR true and the state unchanged
                    // until the cancel response arrives.
                    return;
                }
            }
        }
        createAndSendAdditionalData(stateTransition);
    }

    @Override
    public void carddataReceived(final CardDataResponse cardDataResponse, final StateTransition stateTransition) {
        // Resolved first, so a data-store failure surfaces as StateException before any issuer
        // lookup or continue request happens.
        final long serverRequestId = getServerRequestId();
        cardDataHandler.findAndSaveCardIssuer(cardDataResponse, serverRequestId);

        // Verification runs in the background, so the card-extension ContinueRequest below is sent
        // without waiting for its result.
        if (ecrContinueOnCardInfo) {
            LOG.debug("ecrContinueOnCardInfo enabled");
            verifyContinueTransaction(cardDataResponse);
        }
        if (cardExtensionsEnabled) {
            terminal.sendRequest(new ContinueRequest());
        }
    }

    @Override
    public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher,
            StateTransition stateTransition) {
        // The passed dispatcher is not used; the private cancel decides whether to change state
        // before sending.
        cancel(request, stateTransition);
    }

    @Override
    public void abort(OutgoingRequest request, EventDispatcher eventDispatcher,
            StateTransition stateTransition) {
        // The abort state is installed before the request is sent, so the terminal's answer is
        // handled there; it is given this state as its predecessor.
        stateTransition.changeStateTo(stateFactory.createAbortState(this));
        terminal.sendRequest(request);
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        // The IOException is not used. Going back to ready from here makes the context notify
        // listeners with COMPLETE, since this is not an ABORT state.
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void callForAuthCode(final String phoneNumber,
            final StateTransition stateTransition) {
        // A new executor per call; shutdown after submit lets the already-submitted lookup finish
        // and then lets the thread end.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // The first argument is passed as null and the returned code is ignored here;
                    // any TransactionRejectedException is only logged.
                    voiceAuthorizationHandler.getAuthorizationCode(null, phoneNumber);
                } catch (TransactionRejectedException e) {
                    LOG.error("Should not receive this exception here", e);
                }
            }
        });
        executorService.shutdown();

        // The state changes right away, without waiting for the background lookup to finish.
        stateTransition.changeStateTo(stateFactory.createCallingForAuthCodeState(this, cardExtensionData));
    }

    @Override
    public void readyToStartPinBypassDialog(boolean pinBypassEnabled) {
        // The flag comes from configuration via the context; when false nothing is opened.
        if (!pinBypassEnabled) {
            return;
        }

        // The dialog opens only for cards that the card-data handler allows signature verification
        // for, looked up by the current server request id.
        if (cardDataHandler.isSignaturVerificationAllowedForCard(getServerRequestId())) {
            try {
                verificationFactory.executeAsynchForceSignatureHandler();
            } catch (InterruptedException | ExecutionException e) {
                LOG.error("Could not open Pin bypass dialog" + e.getMessage());
            }
        }
    }

    @Override
    public void closePinBypassDialog(StateTransition stateTransition) {
        // Event 4003 fires only when the handler reports that it actually cancelled an open
        // dialog.
        if (verificationFactory.cancelForceSignatureHandler()) {
            eventDispatcher.fireEvent(4003);
        }
    }

    @Override
    public void forceSignatureVerificationReturned(boolean verifyOk,
            StateTransition stateTransition) {
        // Only an approved force-signature sends a PinBypassRequest; a refusal leaves the
        // transaction untouched.
        if (verifyOk) {
            LOG.info("Cashier forced pin bypass");
            eventDispatcher.fireEvent(27);
            terminal.sendRequest(new PinBypassRequest());
        } else {
            LOG.info("Cashier cancelled the force signature dialog, transaction proceeds as normal.");
        }
    }

    @Override
    public void handleCompleteResponse(final CompleteResponse response,
            ResponseHandler responseHandler, final StateTransition stateTransition) {
       
        if(response.getEchoData() == null && response.getTransactionStatus() != TransactionStatus.STATUS_OK) {
            //Probably faulty transaction due to tecnical race condition
            LOG.info("Faulty transaction due to race condition. Adding echo data to response.");
            response.setEchoData(getServerRequestId());
        }
        
        // The state is switched before queueing, so the queued HandleCompleteResponse is processed
        // while the wait-for-response state is current.
        stateTransition.changeStateTo(stateFactory.createWaitForResponseState(cardExtensionData));
        stateProcessingQueue.putProcessQueueAction(new HandleCompleteResponse(response));
    }

    @Override
    public void handleCancelResponse(final CompleteResponse response,
            ResponseHandler responseHandler, final StateTransition stateTransition) {
        // An approved cancel moves to waiting for the final response with no card extension data;
        // a rejection fires event 23.
        if (response.isCancelApproved()) {
            stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        } else {
            eventDispatcher.fireEvent(23);
            // Resumes only if the terminal was waiting for the ECR, for example after waitForECR
            // queued a duplicate Cancel.
            if (terminalWaitingForECR) {
                createAndSendAdditionalData(stateTransition);
            }
        }
    }
	
    /**
     * Runs the continue check off the calling thread; a false answer queues a Cancel, and a true
     * answer needs no action.
     */
    private void verifyContinueTransaction(final CardDataResponse response) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                boolean continueTransaction = continueTransactionHandler.verifyContinueTransaction(response);
                if (!continueTransaction) {
                    LOG.info("Cancelling transaction");
                    stateProcessingQueue.putProcessQueueAction(new Cancel());
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Entry mode "K", compared ignoring case, counts as contactless; missing card data, a missing
     * entry mode or a read failure all give false.
     */
    private boolean isContactless() {
        try {
            BufferedCardData cardData = dataStore.getBufferedCardData();
            if (cardData == null || cardData.getEntryMode() == null) {
                LOG.warn("Entry mode unset, assuming not contactless");
                return false;
            }
            return "K".equalsIgnoreCase(cardData.getEntryMode());
        } catch (DataAccessException e) {
            LOG.warn("Failed to get entry mode, returning false", e);
            return false;
        }
    }

    /**
     * A duplicate needs an approved and completed previous transaction with equal amounts, the
     * same service name, and a stored PAN equal to the masked current PAN. For example, a previous
     * approved 100.00 purchase followed by a new 100.00 purchase on the same card matches; a
     * declined previous one never matches. A data-access failure gives false.
     */
    private boolean isDuplicateTransaction() {
        LOG.debug("Duplicate transaction control.");
        try {
            Transaction previousTransaction = transactionManagementService.getPrevious();
            if (previousTransaction == null || previousTransaction.isApproved() == false
                    || previousTransaction.isCompleted() == false) {
                LOG.debug("Previous transaction is null, not approved or not completed, next is not a duplicate");
                return false;
            }
            ServerRequest previousServerRequest = previousTransaction.getRequest();
            ServerRequest currentRequest = dataStore.getTransactionInScope("myntsdi").getRequest();
            return currentRequest.getAmounts().equals(previousServerRequest.getAmounts())
                    && currentRequest.getServiceName().equals(previousServerRequest.getServiceName())
                    && previousServerRequest.getTrackData().getPan()
                            .equals(PanUtils.maskPan(currentRequest.getTrackData().getPan()));
        } catch (DataAccessException e) {
            LOG.error("prev vs curr transactions can't be duplicate-checked", e);
            return false;
        }
    }

    private boolean isBalanceService() {
        // Stays null if the lookup fails, so the result is then false and the duplicate check
        // still runs.
        String serviceType = null;
        try {
            serviceType = dataStore.getTransactionInScope("myntsdi").getRequest().getServiceName();
        } catch (DataAccessException e) {
            LOG.error("Failed to get servicetype.", e);
        }
        return "Balance".equals(serviceType);
    }

    private long getServerRequestId() {
        try {
            // Unlike the other lookups, a failure here is not swallowed; it is rethrown as
            // StateException.
            return dataStore.getTransactionInScope("myntsdi").getRequest().getId();
        } catch (DataAccessException e) {
            throw new StateException("Failed getting serverRequest", e);
        }
    }

    /**
     * Switches to the terminal-waiting-for-ECR state and then queues AddAdditionalData with
     * isOnline false and no expiry date. It also clears the waiting flag, so a later rejected
     * cancel does not send the data again.
     */
    private void createAndSendAdditionalData(final StateTransition stateTransition) {
        stateTransition.changeStateTo(stateFactory.createTerminalWaitingForECRState(cardExtensionData));
        stateProcessingQueue.putProcessQueueAction(new AddAdditionalData(multiMerchantId, false, additionalData, null));
        terminalWaitingForECR = false;
    }

    private void cancel(final OutgoingRequest request, StateTransition stateTransition) {
        // In the older cancel flow a CancelRequestState takes over, holding this state to return
        // to; either way the request is sent afterwards.
        if (!useNewCancelResponse) {
            stateTransition.changeStateTo(stateFactory.createCancelRequestState(this));
        }
        terminal.sendRequest(request);
    }

}
