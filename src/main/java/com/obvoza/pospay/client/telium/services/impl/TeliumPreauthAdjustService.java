/*
 * Adjusts a pre-authorization by the same steps as the other financial services, except for how
 * the request is checked and converted. It uses validatePreAuthRequest and then
 * createFinancialRequest instead of validateFinancialRequest. The server request carries service
 * name PreAuthAdjust and processing code 00. The id from prepareTransaction goes into the
 * PreAuthAdjustRequest that is passed to performTransaction.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.commons.util.PreAuthRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.PreAuthAdjustRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TeliumPreauthAdjustService extends TeliumService {
    private static final Logger LOG = LoggerFactory.getLogger(TeliumPreauthAdjustService.class);

    @Override
    protected void execute(PosPayRequest request) throws TransactionException {
        validatePreAuthRequest(request);
        // The cast needs the request to be a PreAuthRequest; a request of any other type ends in a
        // ClassCastException here.
        FinancialRequest financialRequest = createFinancialRequest((PreAuthRequest) request);

        ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
        LOG.debug(serverRequest.toString());

        long serverRequestId = prepareTransaction(serverRequest);

        PreAuthAdjustRequest preAuthAdjustRequest = PosPayRequestAdapter.createPreAuthAdjustRequest(serverRequestId, financialRequest,
                sendMerchantId, parentMerchant);
        performTransaction(preAuthAdjustRequest);
    }

    @Override
    protected String getServiceName() {
        return "PreAuthAdjust";
    }

    /**
     * This method is private here, unlike the protected versions in the sibling services, so a
     * subclass cannot replace the processing code.
     */
    private String getProcessingCode() {
        return "00";
    }
}
