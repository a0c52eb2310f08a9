package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.springframework.stereotype.Component;

/**
 * Rejects every request. Execute throws a TransactionRejectedException with a message built from
 * getServiceName, giving "Service Reconciliation is not yet implemented", and nothing is sent to
 * the server or the terminal.
 */
@Component
public class TeliumReconciliationService extends TeliumService {

	@Override
	protected String getServiceName() {
		return "Reconciliation";
	}

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
			throw new TransactionRejectedException("Service " + getServiceName() + " is not yet implemented");
	}

}
