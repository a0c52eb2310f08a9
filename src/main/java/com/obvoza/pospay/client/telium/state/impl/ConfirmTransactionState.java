/*
 * Handles the confirmation step after the terminal reports a transaction. verifyTransaction
 * decides whether a signature check is needed. Either way, the step ends by switching back to the
 * saved returnState and sending a ConfirmRequest, with true to confirm or false to abort. For a
 * signature transaction, the response is handed to the response handler and the signature dialog
 * runs asynchronously; its result arrives through signatureVerificationReturned. Manual reversals,
 * and any transaction that does not have both OK status and signature as id method, are confirmed
 * straight away.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.commons.terminal.CancelStatus;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.core.dialog.generic.impl.VerificationFactory;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.interfaceconstants.IdMethod;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionStatus;
import com.obvoza.pospay.client.telium.request.ConfirmRequest;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.RequestState;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleCompleteResponse;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmTransactionState extends NullState {
    private static final Logger LOG = LoggerFactory.getLogger(ConfirmTransactionState.class);

    /**
     * State to return to when confirmation ends; the constructor calls its getState, so it must
     * not be null and must have a state set.
     */
    private RequestState returnState;
    private StateFactory stateFactory;
    private MyntTerminal terminal;
    private StateProcessingQueue stateProcessingQueue;
    private EventDispatcher eventDispatcher;
    private VerificationFactory verificationFactory;
    private boolean printCustomerId;
    private DataStore dataStore;
    private TerminalCancelHandler terminalCancelHandler;

    public ConfirmTransactionState(StateFactory stateFactory, MyntTerminal terminal, RequestState returnState,
                                   StateProcessingQueue stateProcessingQueue, VerificationFactory verificationFactory,
                                   EventDispatcher eventDispatcher, boolean printCustomerId, DataStore dataStore,
                                   TerminalCancelHandler terminalCancelHandler) {
        this.returnState = returnState;
        this.stateFactory = stateFactory;
        this.stateProcessingQueue = stateProcessingQueue;
        this.terminal = terminal;
        this.eventDispatcher = eventDispatcher;
        this.verificationFactory = verificationFactory;
        this.printCustomerId = printCustomerId;
        this.dataStore = dataStore;
        this.terminalCancelHandler = terminalCancelHandler;

        LOG.debug("Saved RequestState " + returnState.getState().name());

        setState(RequestService.State.CONFIRM_TRANSACTION);
    }

    /**
     * No cancel request is sent from this state; the cancel handler is only marked as approved.
     */
    @Override
    public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher, StateTransition stateTransition) {
        terminalCancelHandler.setCancelStatus(CancelStatus.CANCEL_STATUS_APPROVED.getValue());
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler,
                                       StateTransition stateTransition) {
        stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        stateProcessingQueue.putProcessQueueAction(new HandleCompleteResponse(response));
    }

    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler,
                                     StateTransition stateTransition) {
        // Approved goes to waiting for the response, rejected fires event 23 and stays here;
        // unlike CardExtensionsState, no thread is woken.
        if (response.isCancelApproved()) {
            stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        } else {
            eventDispatcher.fireEvent(23);
        }
    }

    @Override
    public void verifyTransaction(StateTransition stateTransition, CompleteResponse completeResponse, ResponseHandler responseHandler) {
        try {
            // Any exception from the checks, the response handler or starting the dialog ends in
            // abort, so the terminal receives ConfirmRequest(false).
            if (isSignatureTransaction(completeResponse)) {
                if (printCustomerId) {
                    // The return value is ignored; the call happens only when printCustomerId is
                    // set.
                    verificationFactory.getCustomerId();
                }
                responseHandler.handleResponse(completeResponse, null);
                // The handler starts after the response has been handled, and this state stays
                // current until signatureVerificationReturned delivers the outcome.
                verificationFactory.executeAsynchSignatureHandler();
            } else {
                LOG.info("This is not a signature transaction. Nothing to verify.");
                proceed(stateTransition);
            }
        } catch (Exception e) {
            LOG.error("Transaction aborted", e);
            abort(stateTransition);
        }
    }

    private boolean isSignatureTransaction(CompleteResponse completeResponse) throws DataAccessException {
        // Reversals skip the signature check even when status and id method would qualify; for
        // example, a ManReversal with STATUS_OK and SIGNATURE is confirmed without a dialog.
        if (isLastTransactionReversal()) {
            return false;
        }
        // Compares the underlying values, and both must match: status OK and id method signature.
        return completeResponse.getTransactionStatus().getValue() == TransactionStatus.STATUS_OK.getValue()
                && completeResponse.getIdMethod().getValue() == IdMethod.SIGNATURE.getValue();
    }

    @Override
    public void signatureVerificationReturned(boolean verifyOk, StateTransition stateTransition) {
        if (verifyOk) {
            proceed(stateTransition);
        } else {
            abort(stateTransition);
        }
    }

    private void proceed(StateTransition stateTransition) {
        // The state switches back before the request goes out, so the reply to the ConfirmRequest
        // is handled by returnState.
        stateTransition.changeStateTo(returnState);
        terminal.sendRequest(new ConfirmRequest(true));
        // Event 118 fires only on confirmation; abort fires no event.
        eventDispatcher.fireEvent(118);
    }

    private void abort(StateTransition stateTransition) {
        stateTransition.changeStateTo(returnState);
        terminal.sendRequest(new ConfirmRequest(false));
    }

    private boolean isLastTransactionReversal() throws DataAccessException {
        // Stays null when the lookup fails, and equalsIgnoreCase with a null argument returns
        // false, so a failed read counts as not a reversal and the signature check goes ahead.
        String serviceName = null;
        try {
            serviceName = dataStore
                    .getTransactionInScope("myntsdi")
                    .getRequest()
                    .getServiceName();
        } catch (DataAccessException e) {
            LOG.error("Could not get transaction from database");
        }
        return "ManReversal".equalsIgnoreCase(serviceName);
    }
}
