/*
 * Voids an activation through the same path as the other financial services. It validates the
 * request, stores a ServerRequest with service name VoidActivation and processing code 12, and
 * prepares it to get an id. It then performs a PurchaseRequest built by the adapter with that id.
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

@Component
public class TeliumVoidActivateService extends TeliumService {

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);
		
		ServerRequest serverRequest = financialUtils.createRequest(
				getServiceName(), getProcessingCode(), financialRequest, null);
		
		long serverRequestId = prepareTransaction(serverRequest);
		
		// Without a PAN nothing is sent and TransactionRejectedException is thrown, although
		// prepareTransaction has already run.
		if (requestGotPan(financialRequest)) {
			PurchaseRequest voidactivateRequest = PosPayRequestAdapter
					.createPurchaseRequest(serverRequestId, financialRequest,
							sendMerchantId, parentMerchant);
			performTransaction(voidactivateRequest);
		}else{throw new TransactionRejectedException("No reference number present, aborting voidactivate service");
		}
		
	}

	@Override
	protected String getServiceName() {
		return "VoidActivation";
	}

	/**
	 * Passed with the service name to financialUtils.createRequest when the stored request is
	 * built.
	 */
	protected String getProcessingCode() {
		return "12";
	}

}
