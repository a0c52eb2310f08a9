package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.RefundRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.springframework.stereotype.Component;

/**
 * Performs a refund. The request is validated into a FinancialRequest, and a server request with
 * service name Return, processing code 20 and no track is built. prepareTransaction returns the id
 * that links the server request to the terminal request. PosPayRequestAdapter.createRefundRequest
 * builds that RefundRequest from the id, the financial request, sendMerchantId and parentMerchant,
 * and performTransaction sends it.
 */
@Component
public class TeliumReturnService extends TeliumService {

	@Override
	protected String getServiceName() {
		return "Return";
	}

	protected String getProcessingCode() {
		return "20";
	}
	
	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);

		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);

		long serverRequestId = prepareTransaction(serverRequest);

		RefundRequest refundRequest = PosPayRequestAdapter.createRefundRequest(serverRequestId, financialRequest, sendMerchantId, parentMerchant);
        performTransaction(refundRequest);
	}

}
