/*
 * Deletes a pre-authorisation by the same steps as the close service. The request is validated as
 * a pre-auth request and converted to a financial request. It is recorded under DeletePreAuth with
 * processing code 00 and sent to the terminal as a DeletePreAuthRequest carrying the server
 * request id.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.commons.util.PreAuthRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.DeletePreAuthRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TeliumDeletePreAuthService extends TeliumService {
	private static final Logger LOG = LoggerFactory.getLogger(TeliumDeletePreAuthService.class);

	@Override
	protected String getServiceName() {
		return "DeletePreAuth";
	}
	
	protected String getProcessingCode() {
		return "00";
	}

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		
		validatePreAuthRequest(request);
		// The cast requires a PreAuthRequest; a request of another type throws ClassCastException
		// here.
		FinancialRequest financialRequest= createFinancialRequest((PreAuthRequest) request);
		
		// The processing code is the same 00 used by ClosePreAuth, so only the service name and
		// the terminal request type separate the two.
		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
		LOG.debug(serverRequest.toString());

		long serverRequestId = prepareTransaction(serverRequest);
		DeletePreAuthRequest deletePreAuthRequest = PosPayRequestAdapter.createDeletePreAuthRequest(serverRequestId, financialRequest, sendMerchantId, parentMerchant);
		performTransaction(deletePreAuthRequest);

	}

}
