/*
 * A state entered after a stop-read-card-quietly request. Every other callback keeps the NullState
 * behaviour, and any response fires event 1510 and returns the machine to a new ReadyState.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopReadCardQuietlyState extends NullState {

    private final static Logger LOG = LoggerFactory.getLogger(StopReadCardQuietlyState.class);

    private StateFactory stateFactory;
    private EventDispatcher eventDispatcher;

    public StopReadCardQuietlyState(StateFactory stateFactory, StateProcessingQueue stateProcessingQueue, EventDispatcher eventDispatcher) {
        this.stateFactory = stateFactory;
        this.eventDispatcher = eventDispatcher;
        // Tags this instance with the STOP_READ_CARD_QUIETLY state value before any callback can
        // arrive.
        setState(RequestService.State.STOP_READ_CARD_QUIETLY);
    }

    @Override
    public void handleResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        LOG.debug("Stop read card quietly Response received");
        // The response is not inspected, so whatever reply the terminal sends ends this state.
        eventDispatcher.fireEvent(1510);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }
}
