/*
 * State held while offline transactions are being sent. Any complete response, whatever its
 * contents, fires event 1907 and returns the context to the ready state, which notifies listeners
 * with COMPLETE.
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

public class SendOfflinesState extends NullState {

	private static final Logger LOG = LoggerFactory.getLogger(SendOfflinesState.class);

	private StateFactory stateFactory;
	private EventDispatcher eventDispatcher;
	
	/**
	 * The processing queue is accepted for a uniform factory signature but is not kept.
	 */
	public SendOfflinesState(final StateFactory stateFactory, final StateProcessingQueue stateProcessingQueue,
			final EventDispatcher eventDispatcher) {
		this.stateFactory = stateFactory;
		this.eventDispatcher = eventDispatcher;
		
		setState(RequestService.State.SEND_OFFLINES);
	}
	
	@Override
	public void handleResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
		LOG.debug("Send Offlines Response received");
		eventDispatcher.fireEvent(1907);
		// The response and handler are not inspected; leaving for ready is unconditional.
		stateTransition.changeStateTo(stateFactory.createReadyState());
	}

}
