/*
 * Runs a verification as a financial transaction. The request is validated, turned into a stored
 * ServerRequest with service name Verification and processing code 4, and prepared to get an id.
 * That id then goes into a PurchaseRequest built by the adapter, which is performed. Requests that
 * fail the requestGotPan test are rejected.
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

@Component("verificationService")
public class TeliumVerifyService extends TeliumService {

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);

		ServerRequest serverRequest = financialUtils.createRequest(
				getServiceName(), getProcessingCode(), financialRequest, null);

		// The returned id ties the outgoing message to the stored request. Preparing happens
		// before the PAN test, so a rejected request has already been prepared.
		long serverRequestId = prepareTransaction(serverRequest);

		if (requestGotPan(financialRequest)) {
			PurchaseRequest verificationRequest = PosPayRequestAdapter
					.createPurchaseRequest(serverRequestId, financialRequest,
							sendMerchantId, parentMerchant);
			performTransaction(verificationRequest);
		}else{throw new TransactionRejectedException("No reference number present, aborting activate service");
		}
	}

	@Override
	protected String getServiceName() {
		return "Verification";
	}

	protected String getProcessingCode() {
		return "4";
	}

}
