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

/**
 * Runs while the terminal is connected to its management system. Whatever the terminal answers
 * when the session ends, the flow returns to ready. It holds no terminal, so a cancel is refused
 * with event 23.
 */
public class TMSConnectionRunningState extends NullState {

    private static final Logger LOG = LoggerFactory.getLogger(TMSConnectionRunningState.class);

    private StateFactory stateFactory;
    private EventDispatcher eventDispatcher;
    private TerminalCancelHandler terminalCancelHandler;

    public TMSConnectionRunningState(StateFactory stateFactory, EventDispatcher eventDispatcher,
                                     TerminalCancelHandler terminalCancelHandler) {
        this.stateFactory = stateFactory;
        this.eventDispatcher = eventDispatcher;
        this.terminalCancelHandler = terminalCancelHandler;
        setState(RequestService.State.TMS_CONNECTION_RUNNING);
    }

    /**
     * The terminal accepted (-1) or refused (-2) the session as a plain command answer.
     */
    @Override
    public void handleResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        // Any status, even one outside -1 and -2, ends the session. Unlike the other states, no
        // code is rejected here.
        LOG.info("TMS connection ended with status " + response.getResponse().getStatusCode());
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    /**
     * The terminal reported the session with a complete response. It belongs to no server
     * request, so it is not passed to the response handler.
     */
    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        LOG.info("TMS connection ended, update status " + response.getTmsUpdateStatus());
        // Neither end of the session fires an event. Only cancelAndEndService reports 1561.
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    /**
     * A TMS update may restart the terminal and so drop the link.
     */
    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        // Reset comes before the event, in the same order as in every other state's
        // cancelAndEndService.
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }
}
