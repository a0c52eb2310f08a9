/*
 * Closes a pre-authorisation. The request is validated as a pre-auth request and turned into a
 * financial request. It is then recorded on the server under ClosePreAuth with processing code 00
 * and sent to the terminal as a ClosePreAuthRequest carrying the server request id.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.commons.util.PreAuthRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.ClosePreAuthRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TeliumClosePreAuthService extends TeliumService {
	private static final Logger LOG = LoggerFactory.getLogger(TeliumClosePreAuthService.class);

	@Override
	protected String getServiceName() {
		return "ClosePreAuth";
	}
	
	protected String getProcessingCode() {
		return "00";
	}

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		
		validatePreAuthRequest(request);
		// The cast requires the incoming request to be a PreAuthRequest; any other subtype fails
		// here with a ClassCastException.
		FinancialRequest financialRequest= createFinancialRequest((PreAuthRequest) request);
		
		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
		LOG.debug(serverRequest.toString());

		// prepareTransaction must run before the terminal request is built, because that request
		// is created from the id it returns.
		long serverRequestId = prepareTransaction(serverRequest);
		ClosePreAuthRequest closePreAuthRequest = PosPayRequestAdapter.createClosePreAuthRequest(serverRequestId, financialRequest, sendMerchantId, parentMerchant);
		performTransaction(closePreAuthRequest);

	}

}
