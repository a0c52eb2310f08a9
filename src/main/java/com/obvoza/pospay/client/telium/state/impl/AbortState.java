/*
 * Stands in while a cancel or abort of a running command is pending, and keeps the state that was
 * active before so it can be restored. The terminal's answers arrive three ways: a status code in
 * handleResponse, a cancel verdict in handleCancelResponse, and the final complete response. A
 * refusal (status -2 or a rejected cancel) switches back to the saved state. Acceptance only
 * waits, and the complete response that follows moves to a fresh ready state. A lost connection
 * also ends in the ready state, after firing an event chosen by the kind of saved state.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.RequestState;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>AbortState</code> is a state that knows what to do when cancelling a
 * normal command. That means that it is a state that knows the current
 * <code>RequestState</code> (oldstate).
 * 
 *
 */
public class AbortState extends NullState
{

    private static final Logger LOG = LoggerFactory.getLogger(AbortState.class);
    /**
     * Status codes the terminal returns for a cancel: -1 is accepted and -2 is refused;
     * handleResponse throws IllegalArgumentException for any other value.
     */
    private static final long OK = -1;
    private static final long NOK = -2;
    private StateFactory stateFactory;
    /**
     * State to go back to when the terminal refuses the cancel; cancelAndEndService also checks it
     * to pick the event number.
     */
    private RequestState requestState;
    private EventDispatcher eventDispatcher;
    private StateProcessingQueue stateProcessingQueue;
    private TerminalCancelHandler terminalCancelHandler;

    public AbortState(StateFactory stateFactory, RequestState requestState, EventDispatcher eventDispatcher, StateProcessingQueue stateProcessingQueue,
                      TerminalCancelHandler terminalCancelHandler)
    {
        this.requestState = requestState;
        this.stateFactory = stateFactory;
        this.eventDispatcher = eventDispatcher;
        this.stateProcessingQueue = stateProcessingQueue;
        this.terminalCancelHandler = terminalCancelHandler;
        // requestState must be non-null, because its state name is read here.
        LOG.debug("Saved RequestState " + requestState.getState().name());
        setState(RequestService.State.ABORT);
    }

    @Override
    public void handleResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition)
    {
        long responseCode = response.getResponse().getStatusCode();
        // Acceptance changes nothing yet; the switch to ready happens only when the matching
        // complete response arrives.
        if (responseCode == OK)
        {
            LOG.info("Terminal answered OK to cancel request. Moving to ready state. Waiting for complete response.");
            // Do not close the state. There is a corresponding complete response
        }
        else if (responseCode == NOK)
        {
            // Did not cancel request.
            LOG.warn("Terminal answered NOK to cancel request. Moving back to previous state.");
            // For example, with status -2 the saved state becomes current again, so the
            // interrupted command carries on.
            stateTransition.changeStateTo(requestState);
        }
        else
        {
            // unknown responses
            throw new IllegalArgumentException("Unknown response code received when cancelling. Response code: " + responseCode);
        }
    }

    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition)
    {
        if (response.isCancelApproved())
        {
            // Do nothing. Just wait for complete response
        }
        else if (!response.isCancelApproved())
        {
            LOG.info("Terminal rejected cancel request. Go back to previous state.");
            eventDispatcher.fireEvent(23);
            stateTransition.changeStateTo(requestState);
        }
    }

    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition)
    {

        /*
         * Received complete response. Abort the previous request and do not set any results.
         */
        LOG.info("Receieved complete response in abort state");
        LOG.debug(response.toString());
        // Echo data is cleared and no result object is passed, so the aborted request hands on no
        // results.
        response.setEchoData(0L);
        responseHandler.handleResponse(response, null);
        LOG.info("Moving to ready state.");
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException e)
    {
        // Fires 560 when the saved state was an OpenPEDState and 1561 for any other, then goes to
        // the ready state in both cases.
        if (requestState instanceof OpenPEDState)
        {
            eventDispatcher.fireEvent(560);
        }
        else
        {
            eventDispatcher.fireEvent(1561);
        }
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }
}
