/*
 * Runs a balance inquiry under service name Balance and processing code 31, choosing the path by
 * whether the validated request already holds a PAN. With a PAN, the core BalanceService handles
 * it and the service is marked completed here. Without one, a balance request built from the
 * server request id goes to the terminal through performTransaction.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.BalanceService;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeliumBalanceService extends TeliumService {

	@Autowired
	private BalanceService balanceService;

	/**
	 * Replaces the field-injected BalanceService; the PAN branch of execute uses whatever instance
	 * is set here.
	 */
	public void setBalanceService(BalanceService balanceService) {
		this.balanceService = balanceService;
	}

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);
		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(),
				financialRequest, null);

		// prepareTransaction runs for both branches, but the returned id is used only by the
		// terminal branch.
		long serverRequestId = prepareTransaction(serverRequest);
		if (requestGotPan(financialRequest)) {
			balanceService.start(financialRequest);
			setServiceAsCompleted();
		} else {
			performTransaction(PosPayRequestAdapter.createBalanceRequest(serverRequestId, financialRequest,
					sendMerchantId, parentMerchant));
		}
	}

	@Override
	protected String getServiceName() {
		return "Balance";
	}

	protected String getProcessingCode() {
		return "31";
	}

}
