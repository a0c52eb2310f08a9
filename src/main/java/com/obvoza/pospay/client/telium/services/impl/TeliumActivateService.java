/*
 * Runs a card activation. The incoming request is validated as a financial request and recorded as
 * a server request named Activation with processing code 12. When the request carries a PAN, a
 * purchase request built from the returned server request id is sent to the terminal through
 * performTransaction.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.PurchaseRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.springframework.stereotype.Component;

@Component("activationService")
public class TeliumActivateService extends TeliumService {
	
	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);
		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
		long serverRequestId = prepareTransaction(serverRequest);
		// prepareTransaction has already run at this point, so a request without a PAN is rejected
		// only after its server request was prepared.
		if (requestGotPan(financialRequest)) {
			PurchaseRequest activateRequest = PosPayRequestAdapter.createPurchaseRequest(serverRequestId, financialRequest, sendMerchantId, parentMerchant);
			performTransaction(activateRequest);
		} else {
			throw new TransactionRejectedException("No reference number present, aborting activate service");
		}
	}

	@Override
	protected String getServiceName() {
		return "Activation";
	}
	
	protected String getProcessingCode() {
		return "12";
	}

}
