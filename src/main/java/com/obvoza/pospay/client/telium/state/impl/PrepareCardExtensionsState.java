/*
 * Prepares card extension processing between the server ping and the card extensions state. The
 * ping result is recorded as an online flag, and then the stored transaction command is sent to
 * the terminal. When card data arrives, a track with its issuer is written into the stored server
 * request. An expiry date may be asked from the ECR, and the extensions handler is started on a
 * background thread before the state moves on. That thread, like the failure paths here,
 * communicates only through Continue or Cancel actions on the state processing queue. Failures
 * also fire event ids.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.cardextensions.CardExtensionsHandler;
import com.obvoza.pospay.client.cardextensions.data.ExtendedDataStore;
import com.obvoza.pospay.client.cardextensions.util.AdditionalDataHelper;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.core.dialog.generic.impl.VerificationFactory;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.CardIssuer;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.util.CardUtils;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.dialog.generic.impl.GenericInputRequestExecutor;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.carddata.CardDataHandler;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.request.TransactionCommand;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Continue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleCompleteResponse;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;

import java.io.IOException;

import no.pospay.common.additionaldata.AdditionalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrepareCardExtensionsState extends NullState {
	private static final Logger LOG = LoggerFactory.getLogger(PrepareCardExtensionsState.class);

	private StateFactory stateFactory;
	private MyntTerminal terminal;
	private TransactionCommand request;
	private DataStore dataStore;
	private CardDataHandler cardDataHandler;
	private CardExtensionsHandler cardExtensionsHandler;
	private StateProcessingQueue stateProcessingQueue;
	private EventDispatcher eventDispatcher;
	private ExtendedDataStore extendedDataStore;
	private AdditionalDataHelper additionalDataHelper;
	private VerificationFactory verificationFactory;
	private TerminalCancelHandler terminalCancelHandler;
	private GenericInputRequestExecutor genericInputRequestExecutor;
	
	/**
	 * Set by pingServerResponseReceived and read by the background extensions thread.
	 */
	private boolean isOnline = false;
	private boolean useNewCancelResponse;

	public PrepareCardExtensionsState(StateFactory stateFactory, MyntTerminal terminal, TransactionCommand request,
			DataStore dataStore, StateProcessingQueue stateProcessingQueue, CardDataHandler cardDataHandler,
			CardExtensionsHandler cardExtensionsHandler, EventDispatcher eventDispatcher,
			ExtendedDataStore extendedDataStore, AdditionalDataHelper additionalDataHelper, 
			VerificationFactory verificationFactory, boolean useNewCancelResponse, 
			TerminalCancelHandler terminalCancelHandler, GenericInputRequestExecutor genericInputRequestExecutor) {
		this.stateFactory = stateFactory;
		this.terminal = terminal;
		this.request = request;
		this.dataStore = dataStore;
		this.stateProcessingQueue = stateProcessingQueue;
		this.cardDataHandler = cardDataHandler;
		this.cardExtensionsHandler = cardExtensionsHandler;
		this.eventDispatcher = eventDispatcher;
		this.extendedDataStore = extendedDataStore;
		this.additionalDataHelper = additionalDataHelper;
		this.verificationFactory = verificationFactory;
		this.useNewCancelResponse = useNewCancelResponse;
		this.terminalCancelHandler = terminalCancelHandler;
		this.genericInputRequestExecutor = genericInputRequestExecutor;
		setState(RequestService.State.PREPARE_CARD_EXTENSIONS);
	}
	
	@Override
	public void pingServerResponseReceived(boolean success, StateTransition stateTransition) {
		if (success) {
			isOnline = true;
		} else {
			isOnline = false;
		}
		LOG.debug("PingServerResponse received, isOnline=" + isOnline);
		// The command is sent whatever the ping outcome; the outcome only reaches the extensions
		// handler through isOnline.
		terminal.sendRequest(request);
	}

	@Override
	public void carddataReceived(CardDataResponse cardDataResponse, StateTransition stateTransition) {
		LOG.debug("Recieved " + cardDataResponse.toString());
		
		String expireDate = null;

		LOG.debug("Entering card extensions handler");
		try {
			ServerRequest request;
			request = addTrackToServerRequest(cardDataResponse);
			
			// An unresolved issuer fires event 1553 and queues a Cancel, leaving the state
			// unchanged.
			if (request.getTrackData().getCardIssuer() == null) {
				LOG.info("Unknown card issuer, canceling transaction..");
				eventDispatcher.fireEvent(1553);
				stateProcessingQueue.putProcessQueueAction(new Cancel());
				return;
			}
			
			// The ECR is asked synchronously for an expiry date only when a card extension exists
			// for the issuer and the entry mode is 0; a null answer queues a Cancel.
			if (isFuelCard(cardDataResponse) && request.getEntryMode() == 0) {
				expireDate = verificationFactory.executeSynchronousExpireDateDialog();
				if (expireDate == null) {
					LOG.info("Expire date not received from ECR, canceling transaction..");
					stateProcessingQueue.putProcessQueueAction(new Cancel());
					return;
				}
			}

			if (expireDate != null) {
				expireDate = changeExpireDateFormat(expireDate);
			}
			
			// The handler thread starts before the state change below, so its Continue or Cancel
			// goes through the queue rather than touching this state directly.
			startCardExtensionsHandler(request);
		} catch (TransactionFailedException e) {
			eventDispatcher.fireEvent(e.getEventId());
			stateProcessingQueue.putProcessQueueAction(new Cancel());
			return;
		}
		stateTransition.changeStateTo(stateFactory.createCardExtensionsState(expireDate));
	}

	@Override
	public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher, StateTransition stateTransition) {
		if(!useNewCancelResponse) {
			stateTransition.changeStateTo(stateFactory.createCancelRequestState(this));
		}
		terminal.sendRequest(request);
	}

	@Override
	public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
		// After an IO failure the cancel handler is reset, event 1561 is fired and the state
		// returns to ready.
		terminalCancelHandler.reset();
		eventDispatcher.fireEvent(1561);
		stateTransition.changeStateTo(stateFactory.createReadyState());
	}

	@Override
	public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
		// The state changes before the response is queued again, so the wait-for-response state is
		// the one that processes it.
		stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
		stateProcessingQueue.putProcessQueueAction(new HandleCompleteResponse(response));
	}
	
	
	@Override
	public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
		// An approved cancel moves to wait-for-response; a rejected one fires event 23 and keeps
		// this state.
		if(response.isCancelApproved()) {
			stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
		}else {
			eventDispatcher.fireEvent(23);
		}
	}
	
	private void startCardExtensionsHandler(final ServerRequest request) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LOG.debug("Starting cardExtensionsHandler");
					// On success the extension result and the derived auth data travel together in
					// one Continue action; a TransactionException is passed to errorHandling and
					// then a Cancel is queued.
					CardExtensionData result = cardExtensionsHandler.handleExtensions(request, isOnline);
					AdditionalData additionalData = additionalDataHelper.getAuthData(request, result);
					stateProcessingQueue.putProcessQueueAction(new Continue(additionalData, result));
				} catch (TransactionException e) {
					errorHandling(e.getEventId());
					LOG.error("Transaction failed, cancelling...", e);
					stateProcessingQueue.putProcessQueueAction(new Cancel());
				}
			}
		});
		thread.start();
	}
	
	// Forwards known card extension error codes as events; other codes are ignored
	private void errorHandling(int eventId) {
	    switch (eventId) {
		case 1514:
			eventDispatcher.fireEvent(1514);
			break;
		case 1525:
			eventDispatcher.fireEvent(1525);
			break;
		case 1529:
			eventDispatcher.fireEvent(1529);
			break;
		case 1530:
			eventDispatcher.fireEvent(1530);
			break;
		case 1531:
			eventDispatcher.fireEvent(1531);
			break;
		case 1533:
			eventDispatcher.fireEvent(1533);
			break;
		case 1534:
			eventDispatcher.fireEvent(1534);
			break;
		case 1535:
			eventDispatcher.fireEvent(1535);
			break;
		default:
			break;
		}
	}

	private ServerRequest addTrackToServerRequest(CardDataResponse cardDataResponse) throws TransactionFailedException {
		try {
			ServerRequest request = dataStore.getTransactionInScope("myntsdi").getRequest();
			
			// When a loyalty PAN and earlier track data are both present, that earlier track must
			// be a loyalty track. It is handed to the handler before it is replaced below; any
			// other track fails with 706.
			if (request.getLoyaltyPan() != null && request.getTrackData() != null) {
				if (cardExtensionsHandler.isLoyaltyTrack(request.getTrackData())) {
					cardExtensionsHandler.setLoyaltyCardTrack(request.getTrackData());
				}
				else {
					throw new TransactionFailedException(706, "Unkown or invalid loyalty card");
				}
			}

			Track track = cardDataHandler.generateTrack(cardDataResponse);
			// The issuer can be null here; carddataReceived checks for that after this method
			// returns.
			track.setCardIssuer(CardUtils.getCardIssuer(cardDataResponse.getMaskedPan(), cardDataResponse.getIssuerId(), dataStore));
			request.setTrackData(track);

			// Saving makes the new track visible to later reads of the "myntsdi" transaction. A
			// DataAccessException is rethrown as a RuntimeException, so the
			// TransactionFailedException catch in carddataReceived does not handle it.
			dataStore.save(request);
			LOG.debug("Added track to server request : " + track.toString());
			return request;
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean isFuelCard(CardDataResponse response) {
		boolean isFuelCard = false;
		try {
			// A DataAccessException is treated as "no extension", so the method returns false
			// instead of failing.
			isFuelCard = extendedDataStore.getCardExtension(getCardIssuer(response)) != null;
		} catch (DataAccessException e) {
			LOG.info("Could not retrieve CardExtension from database. The card does not seem to be a Fuel card.");
		}
		return isFuelCard;
	}

	private CardIssuer getCardIssuer(CardDataResponse response) {
		CardIssuer issuer = null;
		try {
			// Any exception during lookup is logged and yields a null issuer.
			issuer = CardUtils.getCardIssuer(response.getMaskedPan(), response.getIssuerId(), dataStore);
		} catch (Exception e) {
			LOG.error("Could not retrieve CardIssuer from database");
		}
		return issuer;
	}

	private String changeExpireDateFormat(String expireDate) {
		// The day is fixed at "31". The input is read as two month digits followed by two year
		// digits: "1225" gives month "12" and year "25", and returns "251231". Input shorter than
		// four characters throws StringIndexOutOfBoundsException.
		String day = "31";
		String month = expireDate.substring(0, 2);
		String year = expireDate.substring(2, 4);

		LOG.debug("year: " + year + " month: " + month + " day: " + day);
		return year + month + day;
	}
	
	/**
	 * Same steps as the public cancel: the cancel-request state is installed only under the old
	 * cancel flow, and the request is always sent.
	 */
	private void cancel(OutgoingRequest request, StateTransition stateTransition) {
		if(!useNewCancelResponse) {
			stateTransition.changeStateTo(stateFactory.createCancelRequestState(this));
		}
		terminal.sendRequest(request);
	}
}
