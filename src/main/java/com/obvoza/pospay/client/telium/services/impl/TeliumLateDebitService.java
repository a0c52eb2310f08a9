/*
 * Sends a late debit. The validated financial request is recorded on the server under service name
 * Purchase with processing code 00 and logged at debug level. It is then sent to the terminal as a
 * LateDebitRequest built from the server request id returned by prepareTransaction.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.LateDebitRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TeliumLateDebitService extends TeliumService {
	private static final Logger LOG = LoggerFactory.getLogger(TeliumLateDebitService.class);

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);
		
		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
		LOG.debug(serverRequest.toString());

		long serverRequestId = prepareTransaction(serverRequest);
		// Every validated request reaches the terminal; there is no PAN branch as in the balance
		// and deposit services.
		LateDebitRequest lateDebitRequest = PosPayRequestAdapter.createLateDebitRequest(serverRequestId, financialRequest, sendMerchantId, parentMerchant);
		performTransaction(lateDebitRequest);
	}

	@Override
	protected String getServiceName() {
		return "Purchase";
	}
	
	protected String getProcessingCode() {
		return "00";
	}

}
