package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.commons.terminal.CancelStatus;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.RequestState;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Continue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleCompleteResponse;

import java.io.IOException;

import no.pospay.common.additionaldata.AdditionalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for the terminal's answer to a cancel sent with the old cancel response format. The
 * state that sent the cancel is kept: an approved cancel waits for the terminal's final
 * response, a rejected one gives control back to the kept state.
 */
public class CancelRequestState extends NullState {

    private static final Logger LOG = LoggerFactory.getLogger(CancelRequestState.class);

    /**
     * Status codes the terminal uses to answer a cancel request; any other value is rejected.
     */
    private static final long OK = -1;
    private static final long NOK = -2;

    private StateFactory stateFactory;
    /**
     * The state that sent the cancel; never null.
     */
    private RequestState requestState;
    private EventDispatcher eventDispatcher;
    private StateProcessingQueue stateProcessingQueue;
    private TerminalCancelHandler terminalCancelHandler;

    /**
     * A continue that arrived while the cancel was open; it is replayed only if the terminal
     * rejects the cancel.
     */
    private boolean continuePending = false;
    private AdditionalData pendingAdditionalData;
    private CardExtensionData pendingCardExtensionData;

    public CancelRequestState(StateFactory stateFactory, RequestState requestState, EventDispatcher eventDispatcher,
                              StateProcessingQueue stateProcessingQueue, TerminalCancelHandler terminalCancelHandler) {
        this.stateFactory = stateFactory;
        this.requestState = requestState;
        this.eventDispatcher = eventDispatcher;
        this.stateProcessingQueue = stateProcessingQueue;
        this.terminalCancelHandler = terminalCancelHandler;
        // A null requestState fails here with NullPointerException before this state is ever
        // current.
        LOG.debug("Saved RequestState " + requestState.getState().name());
        setState(RequestService.State.CANCEL);
    }

    @Override
    public void handleResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        // Only OK (-1) and NOK (-2) are valid here. On an unknown code the throw leaves both the
        // state and any held continue unchanged.
        long responseCode = response.getResponse().getStatusCode();
        if (responseCode == OK) {
            LOG.info("Terminal answered OK to cancel request.");
            terminalCancelHandler.setCancelStatus(CancelStatus.CANCEL_STATUS_APPROVED.getValue());
            // In all three approved branches a held continue is dropped, because this state is
            // replaced without replaying it.
            if (requestState instanceof OpenPEDState) {
                // No transaction runs on an open PED, so nothing more comes from the terminal.
                eventDispatcher.fireEvent(560);
                stateTransition.changeStateTo(stateFactory.createReadyState());
            } else if (requestState instanceof WaitingForCardDataState) {
                // A cancelled card read ends without a final response, as in that state's own
                // cancel handling.
                stateTransition.changeStateTo(stateFactory.createReadyState());
            } else {
                // The terminal still sends the final response of the cancelled command.
                stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
            }
        } else if (responseCode == NOK) {
            LOG.warn("Terminal answered NOK to cancel request. Moving back to previous state.");
            // An old-format answer carries no cancel tag, so the kept state reads it as rejected.
            returnToRequestState(response, responseHandler, stateTransition);
        } else {
            throw new IllegalArgumentException("Unknown response code received when cancelling. Response code: " + responseCode);
        }
    }

    /**
     * The terminal answered in the new format, which it can do once its properties enabled it
     * after this state was created. The kept state knows what its own cancel outcome means.
     */
    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        returnToRequestState(response, responseHandler, stateTransition);
    }

    /**
     * The terminal finished the command before answering the cancel. The response is handled by
     * the wait-for-response state, never by a kept OpenPEDState, which would reopen the PED.
     */
    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        // A held continue is dropped here too, because the command has already ended.
        stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        stateProcessingQueue.putProcessQueueAction(new HandleCompleteResponse(response));
    }

    /**
     * A continue from the card extensions thread can arrive while the cancel is open. It is held
     * until the answer: lost on an approved cancel, replayed on a rejected one.
     */
    @Override
    public void moveAlong(StateTransition stateTransition, AdditionalData additionalData, CardExtensionData cardExtensionData) {
        LOG.debug("Continue received while waiting for the cancel answer, holding it");
        // Only the latest continue is kept. A second one overwrites the first.
        continuePending = true;
        pendingAdditionalData = additionalData;
        pendingCardExtensionData = cardExtensionData;
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException e) {
        terminalCancelHandler.reset();
        // A lost OpenPED reports a different event from a lost transaction, as in AbortState.
        if (requestState instanceof OpenPEDState) {
            eventDispatcher.fireEvent(560);
        } else {
            eventDispatcher.fireEvent(1561);
        }
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    /**
     * Gives control back to the kept state and lets it handle the answer (on a rejection: event
     * 23, and resuming what the terminal waits for). A held continue is replayed only when the
     * cancel was rejected.
     */
    private void returnToRequestState(CompleteResponse response, ResponseHandler responseHandler,
                                      StateTransition stateTransition) {
        // Switch before delegating, so any state change the kept state makes while handling the
        // answer wins over this one.
        stateTransition.changeStateTo(requestState);
        requestState.handleCancelResponse(response, responseHandler, stateTransition);
        // Queued after the kept state's own follow-up, so the replayed continue reaches whichever
        // state that left current.
        if (continuePending && !response.isCancelApproved()) {
            stateProcessingQueue.putProcessQueueAction(new Continue(pendingAdditionalData, pendingCardExtensionData));
        }
    }
}
