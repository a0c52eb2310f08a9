/*
 * Starts a card token read by routing terminal responses to CardInfoResponseHandler and queueing a
 * GetCardTokenData action.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.telium.response.impl.CardInfoResponseHandler;
import com.obvoza.pospay.client.telium.services.TeliumService;
import com.obvoza.pospay.client.telium.stateprocessing.queue.GetCardTokenData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("cardTokenService")
public class TeliumGetCardTokenService extends TeliumService {

	@Autowired
	private CardInfoResponseHandler cardInfoResponseHandler;


	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		// The handler is registered under key 0 before the action is queued. No server request is
		// prepared, and execute does not mark the service complete itself.
		delegatingResponseHandler.register(0L, cardInfoResponseHandler);
		stateProcessingQueue.putProcessQueueAction(new GetCardTokenData());

	}

}
