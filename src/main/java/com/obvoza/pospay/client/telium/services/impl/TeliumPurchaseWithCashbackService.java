package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.PurchaseWithCashbackRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles a purchase with cashback. The request goes through validateFinancialRequest, then a
 * server request is built with service name PurchaseWithCashBack, processing code 09 and no track,
 * and prepareTransaction returns its id. The id, the financial request and the inherited
 * sendMerchantId and parentMerchant go into
 * PosPayRequestAdapter.createPurchaseWithCashbackRequest, and performTransaction sends the result.
 */
@Component
public class TeliumPurchaseWithCashbackService extends TeliumService {
    private static final Logger LOG = LoggerFactory.getLogger(TeliumPurchaseWithCashbackService.class);

	@Override
	protected String getServiceName() {
		return "PurchaseWithCashBack";
	}

	protected String getProcessingCode() {
		return "09";
	}

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);

		// The null last argument is the track slot; among these services, only the loyalty path of
		// the purchase service fills it.
		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
		LOG.debug(serverRequest.toString());

		long serverRequestId = prepareTransaction(serverRequest);

		PurchaseWithCashbackRequest purchaseWithCashbackRequest = PosPayRequestAdapter.createPurchaseWithCashbackRequest(serverRequestId,
                financialRequest, sendMerchantId, parentMerchant);
        performTransaction(purchaseWithCashbackRequest);
	}
}
