package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.request.RecurringPaymentCardTokenRequest;
import com.obvoza.pospay.client.telium.response.impl.AbortResponseHandler;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Obtains a card token for recurring payments. The request is validated, a server request with
 * service name RecurringPaymentCardToken, processing code 50 and no track is built, and
 * prepareTransaction returns its id. The terminal request is made with its own constructor instead
 * of through PosPayRequestAdapter, and it takes the id, the financial request and parentMerchant
 * but not sendMerchantId. performTransaction then sends it.
 */
@Component
public class TeliumRecurringPaymentCardTokenService extends TeliumService {

    @Autowired
    protected AbortResponseHandler abortResponseHandler;

    @Override
    protected void execute(PosPayRequest request) throws TransactionException {
        FinancialRequest financialRequest = validateFinancialRequest(request);

        ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);

        long serverRequestId = prepareTransaction(serverRequest);

        RecurringPaymentCardTokenRequest rpctr = new RecurringPaymentCardTokenRequest(serverRequestId, financialRequest, parentMerchant);
        performTransaction(rpctr);
    }

    @Override
    protected String getServiceName() {
        return "RecurringPaymentCardToken";
    }

    protected String getProcessingCode() {
        return "50";
    }
}
