/*
 * Registered as the stopCardTokenService bean, it answers a request by queueing one
 * StopReadCardQuietly action on the state-processing queue shared through TeliumService.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.telium.services.TeliumService;
import com.obvoza.pospay.client.telium.stateprocessing.queue.StopReadCardQuietly;

import org.springframework.stereotype.Component;

@Component("stopCardTokenService")
public class TeliumStopReadCardQuietlyService extends TeliumService {

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		// The request is never read, so each call queues a new action whatever the request
		// contains.
		stateProcessingQueue.putProcessQueueAction(new StopReadCardQuietly());
	}

}
