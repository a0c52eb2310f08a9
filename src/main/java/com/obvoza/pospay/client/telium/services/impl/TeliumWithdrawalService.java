/*
 * Performs a withdrawal. The validated financial request becomes a stored ServerRequest with
 * service name Withdrawal and processing code 01. The id from prepareTransaction is carried in a
 * WithdrawalRequest, which is then performed. Unlike the adapter-based services, this one makes no
 * PAN test.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.request.WithdrawalRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TeliumWithdrawalService extends TeliumService {
	private static final Logger LOG = LoggerFactory.getLogger(TeliumWithdrawalService.class);

	@Override
	protected String getServiceName() {
		return "Withdrawal";
	}

	protected String getProcessingCode() {
		return "01";
	}
	
	@Override
	protected void execute(PosPayRequest request) throws TransactionException {


		FinancialRequest financialRequest = validateFinancialRequest(request);

		ServerRequest serverRequest = financialUtils.createRequest(
				getServiceName(),
					getProcessingCode(),
						financialRequest, null);

		LOG.debug("New request created: " + serverRequest.toString());
		long serverRequestId = prepareTransaction(serverRequest);
		// Keep this argument order: the constructor takes parentMerchant before sendMerchantId,
		// while the adapter calls pass sendMerchantId first.
		WithdrawalRequest withdrawalRequest = new WithdrawalRequest(
				serverRequestId, financialRequest, parentMerchant,
					sendMerchantId);
		performTransaction(withdrawalRequest);

	}

}
