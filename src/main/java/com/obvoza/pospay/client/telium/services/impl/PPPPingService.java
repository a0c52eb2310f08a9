/*
 * Runs a server ping as a Telium service by building a PingRequest with a fixed ping type,
 * acquirer id and 4000, then handing it to PPPPingHelper with the request's merchant id.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.PingRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("pppPingService")
public class PPPPingService extends TeliumService {

	@Autowired
	private PPPPingHelper pppPingHelper;

	private int pingType = 2;
	private int acquirerId = 0;
	
	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		PingRequest pingRequest = new PingRequest(pingType, acquirerId, 4000);
		try {
			pppPingHelper.ping(pingRequest, request.getMerchantId());
		} finally {
			// Set in finally so the service counts as complete even when the ping throws; event
			// 1905 below fires only after a successful ping.
			isComplete = true;
		}
		eventDispatcher.fireEvent(1905);
	}

}
