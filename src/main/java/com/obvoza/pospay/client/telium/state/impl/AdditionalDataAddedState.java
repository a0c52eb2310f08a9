package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Continue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleCompleteResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entered just before the additional data goes to the terminal, so the terminal's answer to it
 * lands here. This state holds no terminal: whatever must be sent next (the continue, or a cancel)
 * is sent by TerminalWaitingForECRState, to which it switches back and queues the action.
 */
public class AdditionalDataAddedState extends NullState {

    private static final Logger LOG = LoggerFactory.getLogger(AdditionalDataAddedState.class);

    /**
     * Status codes the terminal uses to accept or refuse a command; any other value is rejected.
     */
    private static final long OK = -1;
    private static final long NOK = -2;

    private StateFactory stateFactory;
    private StateProcessingQueue stateProcessingQueue;
    private EventDispatcher eventDispatcher;
    private CardExtensionData cardExtensionData;
    private TerminalCancelHandler terminalCancelHandler;

    public AdditionalDataAddedState(StateFactory stateFactory, StateProcessingQueue stateProcessingQueue,
                                    EventDispatcher eventDispatcher, CardExtensionData cardExtensionData,
                                    TerminalCancelHandler terminalCancelHandler) {
        this.stateFactory = stateFactory;
        this.stateProcessingQueue = stateProcessingQueue;
        this.eventDispatcher = eventDispatcher;
        this.cardExtensionData = cardExtensionData;
        this.terminalCancelHandler = terminalCancelHandler;
        setState(RequestService.State.ADD_ADDITIONAL_DATA);
    }

    /**
     * The terminal's answer to the additional data: accepted, the transaction continues; refused,
     * it is cancelled.
     */
    @Override
    public void handleResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        // Only OK (-1) and NOK (-2) are valid here.
        long responseCode = response.getResponse().getStatusCode();
        if (responseCode == OK) {
            LOG.info("Terminal accepted the additional data.");
            continueTransaction(stateTransition);
        } else if (responseCode == NOK) {
            LOG.warn("Terminal refused the additional data, cancelling transaction.");
            cancelFromTerminalWaitingState(stateTransition);
        } else {
            // The state is left unchanged when an unknown code throws.
            throw new IllegalArgumentException("Unknown response code received for additional data. Response code: " + responseCode);
        }
    }

    /**
     * The terminal waits for the ECR again once it holds the additional data.
     */
    @Override
    public void waitForECR(StateTransition stateTransition) {
        continueTransaction(stateTransition);
    }

    /**
     * The terminal ended the transaction instead, for example by refusing the data.
     */
    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        // The state switches before the response is queued, so the queued action is handled by the
        // wait-for-response state and does not come back here.
        stateTransition.changeStateTo(stateFactory.createWaitForResponseState(cardExtensionData));
        stateProcessingQueue.putProcessQueueAction(new HandleCompleteResponse(response));
    }

    /**
     * Answer to a cancel sent by TerminalWaitingForECRState just before the switch here.
     */
    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        if (response.isCancelApproved()) {
            // Approved: the cancelled command's final response is still awaited, with no card
            // extension data.
            stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        } else {
            // Refused: 23 reports the rejected cancel to the ECR, and the transaction resumes as
            // if the data had been accepted.
            eventDispatcher.fireEvent(23);
            continueTransaction(stateTransition);
        }
    }

    @Override
    public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher, StateTransition stateTransition) {
        // The given request and dispatcher are not used. The queued Cancel carries no request.
        cancelFromTerminalWaitingState(stateTransition);
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        // Resets the cancel bookkeeping before firing 1561, the event every state fires when the
        // service ends on an I/O failure.
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    /**
     * TerminalWaitingForECRState sends the continue when it is moved along.
     */
    private void continueTransaction(StateTransition stateTransition) {
        // Switch first, so the queued action is handled by TerminalWaitingForECRState.
        stateTransition.changeStateTo(stateFactory.createTerminalWaitingForECRState(cardExtensionData));
        // Null additional data, because the additional data was already sent when this state was
        // entered.
        stateProcessingQueue.putProcessQueueAction(new Continue(null, cardExtensionData));
    }

    /**
     * TerminalWaitingForECRState sends the cancel and handles its answer.
     */
    private void cancelFromTerminalWaitingState(StateTransition stateTransition) {
        stateTransition.changeStateTo(stateFactory.createTerminalWaitingForECRState(cardExtensionData));
        stateProcessingQueue.putProcessQueueAction(new Cancel());
    }
}
