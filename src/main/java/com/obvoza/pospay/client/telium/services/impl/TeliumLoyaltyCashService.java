/*
 * Runs a loyalty cash transaction under service name Cash and processing code 46. execute first
 * drops a request whose POS reference matches the transaction stored in scope "myntsdi", firing
 * event 1708 and completing the service. Otherwise a loyalty PAN, if present, is turned into a
 * card track and checked. The server request is then prepared with that track or without one, and
 * a GetCardData action asking for the loyalty card is queued.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.terminal.CardTypeDialog;
import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.exceptions.ValidatorException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.data.util.CardUtils;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.exceptions.InternalException;
import com.obvoza.pospay.client.services.ManualCardValidatorImpl;
import com.obvoza.pospay.client.telium.services.TeliumService;
import com.obvoza.pospay.client.telium.stateprocessing.queue.GetCardData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeliumLoyaltyCashService extends TeliumService  {

	private static Logger LOG = LoggerFactory.getLogger(TeliumLoyaltyCashService.class);

	@Autowired
	ManualCardValidatorImpl manualCardValidator;

	@Override
	protected String getServiceName() {
		return "Cash";
	}

	protected String getProcessingCode() {
		return "46";
	}

	/**
	 * Builds the track through ManualCardValidatorImpl with a null second argument. Validator or
	 * internal failures become TransactionFailedException 706, and event 17 fires only when
	 * createTrack returns normally.
	 */
	private Track createTrackForLoyaltyPan(String loyaltyPan) throws TransactionFailedException {
		Track track = null;
		try {
			track = manualCardValidator.createTrack(loyaltyPan, null);
		} catch (InternalException | ValidatorException e) {
			throw new TransactionFailedException(706, "Failed to locate card issuer", e);
		}
		eventDispatcher.fireEvent(17);
		return track;
	}

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);
		ServerRequest serverRequest = null;
		
		// This check runs before any track is built or server request prepared, so a repeated
		// request leaves no new server record.
		boolean isDuplicate = isLastTransactionSameAsCurrent(request);
		if (isDuplicate) {
			LOG.debug("LoyaltyCashTransaction is part of last transaction, ignoring..");
			eventDispatcher.fireEvent(1708);
			setServiceAsCompleted();
			return;
		}
		
		// Both branches queue the same card dialog; the loyalty PAN only decides whether a
		// validated track goes into the server request.
		if (financialRequest.getLoyaltyPan() != null) {
			Track track = createTrackForLoyaltyPan(financialRequest.getLoyaltyPan());
			// Rejects with code 706 when the track is missing, lacks a PAN or issuer, or fails
			// either CardUtils check.
			if (!(track != null && track.getPan() != null && track.getCardIssuer() != null && CardUtils.isTrackValid(track) && CardUtils.isCardValid(track.getPan(), track.getCardIssuer()) )) {
				throw new TransactionFailedException(706, "Unknown or invalid loyalty card");
			}
			serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, track);
			LOG.debug(serverRequest.toString());
			prepareTransaction(serverRequest);
			stateProcessingQueue.putProcessQueueAction(new GetCardData(request, CardTypeDialog.INSERT_LOYALTY_CARD));
			
		} else {
			serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
			LOG.debug(serverRequest.toString());
			prepareTransaction(serverRequest);
			stateProcessingQueue.putProcessQueueAction(new GetCardData(request, CardTypeDialog.INSERT_LOYALTY_CARD));
		}

		
	}
	
	/**
	 * Compares case-insensitively, so a POS reference of abc matches a stored ABC. With no stored
	 * transaction, the request is never treated as a duplicate.
	 */
	private boolean isLastTransactionSameAsCurrent(PosPayRequest request) {
		Transaction transaction = getTransaction();
		if (transaction == null) {
			return false;
		}
		return request.getPosRef().equalsIgnoreCase(transaction.getRequest().getPosReference());
	}
	
	/**
	 * A DataAccessException is swallowed and reported as null, which the duplicate check reads as
	 * no previous transaction.
	 */
	private Transaction getTransaction() {
		Transaction transaction = null;
		try {
			transaction = dataStore.getTransactionInScope("myntsdi");
		} catch (DataAccessException e) {
			return null;
		}
		return transaction;
	}
	
}
