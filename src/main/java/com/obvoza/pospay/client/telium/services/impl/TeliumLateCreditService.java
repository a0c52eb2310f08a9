/*
 * Sends a late credit. The validated financial request is recorded on the server under service
 * name Return with processing code 20 and logged at debug level. It is then sent to the terminal
 * as a LateCreditRequest built from the server request id that prepareTransaction returns.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.LateCreditRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TeliumLateCreditService extends TeliumService {
	private static final Logger LOG = LoggerFactory.getLogger(TeliumLateCreditService.class);

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);
		
		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
		LOG.debug(serverRequest.toString());

		long serverRequestId = prepareTransaction(serverRequest);
		// There is no PAN branch here, unlike in the balance and deposit services, so every
		// validated request goes to the terminal.
		LateCreditRequest lateCreditRequest = PosPayRequestAdapter.createLateCreditRequest(serverRequestId, financialRequest, sendMerchantId, parentMerchant);
		performTransaction(lateCreditRequest);
	}

	@Override
	protected String getServiceName() {
		return "Return";
	}
	
	protected String getProcessingCode() {
		return "20";
	}

}
