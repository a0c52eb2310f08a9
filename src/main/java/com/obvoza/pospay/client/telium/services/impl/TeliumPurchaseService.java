package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.data.exceptions.ValidatorException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.util.CardUtils;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.exceptions.InternalException;
import com.obvoza.pospay.client.services.ManualCardValidatorImpl;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.PurchaseRequest;
import com.obvoza.pospay.client.telium.response.impl.AbortResponseHandler;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs a purchase. It registers an abort handler, validates the request, builds a server request
 * with service name Purchase and processing code 00, gets an id from prepareTransaction and sends
 * a PurchaseRequest through performTransaction. When the request carries a loyalty PAN, a card
 * track is built from it with the manual card validator and checked before it is attached to the
 * server request. Without a loyalty PAN, the server request gets a null track. Both failures on
 * the loyalty path end in a TransactionFailedException with code 706.
 */
@Component
public class TeliumPurchaseService extends TeliumService {
    private static final Logger LOG = LoggerFactory.getLogger(TeliumPurchaseService.class);

    @Autowired
    protected AbortResponseHandler abortResponseHandler;
    
    @Autowired
    ManualCardValidatorImpl manualCardValidator;

	@Override
	protected String getServiceName() {
		return "Purchase";
	}

	private String getProcessingCode() {
		return "00";
	}
    
    /**
     * Builds the track from the PAN with an empty second argument. Validator and internal errors
     * become a TransactionFailedException with code 706, and event 17 fires only when the track
     * was created without an exception.
     */
    private Track createTrackForLoyaltyPan(String loyaltyPan) throws TransactionFailedException {
        Track track = null;
        try {
            track = manualCardValidator.createTrack(loyaltyPan, "");
        } catch (InternalException | ValidatorException e) {
            throw new TransactionFailedException(706, "Failed to locate card issuer", e);
        }
        eventDispatcher.fireEvent(17);
        return track;
    }
    
    @Override
	protected void execute(PosPayRequest request) throws TransactionException {
        // The abort handler is registered under key 0 first, before validation and before any
        // server or terminal request is made.
        delegatingResponseHandler.register(0L, abortResponseHandler);

        FinancialRequest financialRequest = validateFinancialRequest(request);
        ServerRequest serverRequest = null;
        if (financialRequest.getLoyaltyPan() != null) {
            Track track = createTrackForLoyaltyPan(financialRequest.getLoyaltyPan());
            // A missing track, a missing PAN or issuer, or a failure in either CardUtils check
            // stops the purchase before any server request exists. The null checks come first, so
            // the CardUtils calls never receive a null track or PAN.
            if (track == null || track.getPan() == null || track.getCardIssuer() == null || !CardUtils.isTrackValid(track) ||
                    !CardUtils.isCardValid(track.getPan(), track.getCardIssuer())) {
                throw new TransactionFailedException(706, "Unknown or invalid loyalty card");
            }
            serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, track);
        } else {
            serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
        }
        LOG.debug(serverRequest.toString());

        long serverRequestId = prepareTransaction(serverRequest);

        PurchaseRequest purchaseRequest = PosPayRequestAdapter.createPurchaseRequest(serverRequestId, financialRequest,
                sendMerchantId, parentMerchant);
        performTransaction(purchaseRequest);
    }

    @Override
    public void receiveNotification(int state) {
        super.receiveNotification(state);
    }

    @Override
    public void stop() throws Exception {
        LOG.debug("TeliumPurchaseService:stop()");
    }
}
