package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.state.StateTransition;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for the terminal's answer to a server ping. It holds no terminal, so a cancel cannot be
 * sent from here and is refused with event 23.
 */
class PingSentState extends NullState {

    private static final Logger LOG = LoggerFactory.getLogger(PingSentState.class);

    private StateFactory stateFactory;
    private EventDispatcher eventDispatcher;
    private TerminalCancelHandler terminalCancelHandler;

    PingSentState(StateFactory stateFactory, EventDispatcher eventDispatcher, TerminalCancelHandler terminalCancelHandler) {
        this.stateFactory = stateFactory;
        this.eventDispatcher = eventDispatcher;
        this.terminalCancelHandler = terminalCancelHandler;
        setState(RequestService.State.PING_SENT);
    }

    /**
     * A reachable server is reported with 1905, the event of a successful server ping; an
     * unreachable one with 1510, the flow ending without a result.
     */
    @Override
    public void pingServerResponseReceived(boolean success, StateTransition stateTransition) {
        LOG.info("Terminal ping of the server " + (success ? "succeeded" : "failed"));
        eventDispatcher.fireEvent(success ? 1905 : 1510);
        // Ready follows either outcome. No complete response is awaited after the ping answer.
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        // Resets the cancel bookkeeping, then fires 1561, the same event the other states fire
        // when the service ends on an I/O failure.
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }
}
