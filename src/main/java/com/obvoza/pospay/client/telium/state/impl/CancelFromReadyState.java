/*
 * Handles the terminal's answer to a cancel issued while no command was running. Acceptance, as
 * status -1 or an approved cancel response, moves to a wait-for-response state with no card
 * extension data. Refusal, as status -2 or a rejected cancel, returns to the ready state, fires
 * event 1510 and releases the final event. A lost connection resets the cancel handler and also
 * ends in the ready state.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// State for a cancel sent while in the ready state.
public class CancelFromReadyState extends NullState
{
    private static final Logger logger = LoggerFactory.getLogger(CancelFromReadyState.class);

    /**
     * Same status codes as the other cancel states: -1 is accepted and -2 is refused;
     * handleResponse throws IllegalArgumentException for any other value.
     */
    private static final long OK = -1;
    private static final long NOK = -2;

    private StateFactory stateFactory;
    private EventDispatcher eventDispatcher;
    private TerminalCancelHandler terminalCancelHandler;

    public CancelFromReadyState(StateFactory stateFactory, EventDispatcher eventDispatcher, TerminalCancelHandler terminalCancelHandler)
    {
        this.stateFactory = stateFactory;
        this.eventDispatcher = eventDispatcher;
        this.terminalCancelHandler = terminalCancelHandler;
        setState(RequestService.State.CANCEL);
    }

    @Override
    public void handleResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition)
    {
        long responseCode = response.getResponse().getStatusCode();
        if (responseCode == OK)
        {
            stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        }
        else if (responseCode == NOK)
        {
            // The state changes before the events go out, keeping the interface rule that a state
            // change comes first.
            stateTransition.changeStateTo(stateFactory.createReadyState());
            eventDispatcher.fireEvent(1510);
            eventDispatcher.releaseFinalEvent();
        }
        else
        {
            // unknown responses
            throw new IllegalArgumentException("Unknown response code received when handling cancel event. Response code: " + responseCode);
        }

    }

    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition)
    {
        if (response.isCancelApproved())
        {
            stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        }
        else if (!response.isCancelApproved())
        {
            stateTransition.changeStateTo(stateFactory.createReadyState());
            eventDispatcher.fireEvent(1510);
            eventDispatcher.releaseFinalEvent();
        }
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException e)
    {
        logger.info("cancelAndEndService called in cancel state. Trying to create ready state");
        // Only this path resets the cancel handler; a refusal leaves it as it is.
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

}
