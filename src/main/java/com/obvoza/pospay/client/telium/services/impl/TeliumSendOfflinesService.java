/*
 * Answers a service request by queueing one SendOfflines action on the state-processing queue
 * shared through TeliumService.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.telium.services.TeliumService;
import com.obvoza.pospay.client.telium.stateprocessing.queue.SendOfflines;

import org.springframework.stereotype.Component;

@Component
public class TeliumSendOfflinesService extends TeliumService {

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		// The incoming request is never read, so a new action is queued on every call.
		stateProcessingQueue.putProcessQueueAction(new SendOfflines());
	}

}
