package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.PreAuthorizationRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles a pre-authorization. The request is validated into a FinancialRequest and turned into a
 * server request with service name PreAuth and processing code 30, and prepareTransaction returns
 * an id for it. That id, the financial request and the inherited sendMerchantId and parentMerchant
 * go to PosPayRequestAdapter, and the terminal request it builds is passed to performTransaction.
 */
@Component
public class TeliumPreAuthorizationService extends TeliumService {
	private static final Logger LOG = LoggerFactory.getLogger(TeliumPreAuthorizationService.class);

	@Override
	protected String getServiceName() {
		return "PreAuth";
	}

	protected String getProcessingCode() {
		return "30";
	}

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);

		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
		LOG.debug(serverRequest.toString());

		// The id returned here links the server request to the terminal request built next, so
		// this call has to come before the adapter call.
		long serverRequestId = prepareTransaction(serverRequest);

        PreAuthorizationRequest preAuthorizationRequest = PosPayRequestAdapter.createPreAuthorizationRequest(serverRequestId, financialRequest,
                sendMerchantId, parentMerchant);
        performTransaction(preAuthorizationRequest);
	}
}
