/*
 * Acts as the request service's state while a transaction response from the terminal is awaited.
 * Each callback handles one terminal message or caller action, picks the next state through
 * StateTransition with objects built by StateFactory, and may queue follow-up work on the
 * StateProcessingQueue or fire numeric events. Blocking handlers run on a new single-thread
 * executor that is shut down right after submit, so the one task still finishes but the caller
 * does not wait. Two flags fixed at construction choose between branches for card data and for
 * cancelling.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.core.VoiceAuthorizationHandler;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.carddata.CardDataHandler;
import com.obvoza.pospay.client.telium.dialog.ContinueTransactionHandler;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.PropertiesResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.exceptions.StateException;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.telium.stateprocessing.queue.VerifyTransaction;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WaitForResponseState extends NullState {

	private static final Logger LOG = LoggerFactory.getLogger(WaitForResponseState.class);

	private StateFactory stateFactory;
	private MyntTerminal terminal;
	private VoiceAuthorizationHandler voiceAuthorizationHandler;
	private EventDispatcher eventDispatcher;
	private StateProcessingQueue stateProcessingQueue;
	private CardExtensionData cardExtensionData;
	private DataStore dataStore;
	private ContinueTransactionHandler continueTransactionHandler;
	private CardDataHandler cardDataHandler;
	/**
	 * When true, each card data response also starts an asynchronous check that may queue a
	 * Cancel.
	 */
	private boolean ecrContinueOnCardInfo;
	/**
	 * When true, cancel sends the request but leaves this object as the current state.
	 */
	private boolean useNewCancelResponse;
	private TerminalCancelHandler terminalCancelHandler;

	public WaitForResponseState(StateFactory stateFactory, MyntTerminal terminal, VoiceAuthorizationHandler voiceAuthorizationHandler,
								EventDispatcher eventDispatcher, StateProcessingQueue stateProcessingQueue, CardExtensionData cardExtensionData,
								DataStore dataStore,ContinueTransactionHandler continueTransactionHandler, CardDataHandler cardDataHandler,
								boolean ecrContinueOnCardInfo, boolean useNewCancelResponse, TerminalCancelHandler terminalCancelHandler) {
		this.stateFactory = stateFactory;
		this.terminal = terminal;
		this.voiceAuthorizationHandler = voiceAuthorizationHandler;
		this.eventDispatcher = eventDispatcher;
		this.stateProcessingQueue = stateProcessingQueue;
		this.cardExtensionData = cardExtensionData;
		this.dataStore = dataStore;
		this.continueTransactionHandler = continueTransactionHandler;
		this.cardDataHandler = cardDataHandler;
		this.ecrContinueOnCardInfo = ecrContinueOnCardInfo;
		this.useNewCancelResponse = useNewCancelResponse;
		this.terminalCancelHandler = terminalCancelHandler;

		// The tag set here is what getState reports, for example in the warning logged by
		// propertiesReceived.
		setState(RequestService.State.WAIT_FOR_RESPONSE);
	}

	@Override
	public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
		// A wait-confirm status is not final: the state moves to confirmation, with this state
		// passed to the factory, before the VerifyTransaction action carrying the response is
		// queued.
		if (response.getResponse().getStatusCode() == ManisonConstants.MANCMD_RESPONSE_WAIT_CONFIRM.getValue()) {
			stateTransition.changeStateTo(stateFactory.createConfirmTransactionState(this));
			stateProcessingQueue.putProcessQueueAction(new VerifyTransaction(response));
		} else {
			// Any other status is treated as final: the handler gets the response with the card
			// extension data, then the service returns to ready.
			responseHandler.handleResponse(response, cardExtensionData);
			stateTransition.changeStateTo(stateFactory.createReadyState());
		}
	}

	@Override
	public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
		// An approved cancel re-enters a freshly built wait-for-response state with a null
		// argument, while a declined one fires event 23 and keeps the current state.
		if (response.isCancelApproved()) {
			stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
		} else {
			eventDispatcher.fireEvent(23);
		}
	}

	@Override
	public void cancel(OutgoingRequest cancelRequest, EventDispatcher eventDispatcher, StateTransition stateTransition) {
		// In the older flow the state switches to cancel-request, keeping this state as its
		// argument, before the request goes out.
		if (!useNewCancelResponse) {
			stateTransition.changeStateTo(stateFactory.createCancelRequestState(this));
		}
		terminal.sendRequest(cancelRequest);
	}

	@Override
	public void cancelAndEndService(StateTransition stateTransition, IOException e) {
		// The IOException is not used; the cancel handler is reset before the event fires and the
		// service returns to ready.
		terminalCancelHandler.reset();
		eventDispatcher.fireEvent(1561);
		stateTransition.changeStateTo(stateFactory.createReadyState());
	}

	@Override
	public void propertiesReceived(PropertiesResponse properties, StateTransition stateTransition) {
		// Properties are not expected while waiting, so the transaction is abandoned: event 1510
		// fires and the state goes back to ready.
		LOG.warn("Properties received is not supported in " + getState().name() + " state. Cancelling...");
		eventDispatcher.fireEvent(1510);
		stateTransition.changeStateTo(stateFactory.createReadyState());
	}

	@Override
	public void callForAuthCode(final String proposedPhoneNumber, StateTransition stateTransition) {
		// State change and event 26 happen before the voice authorization starts, so both are in
		// place while the handler blocks on its own thread.
		stateTransition.changeStateTo(stateFactory.createCallingForAuthCodeState(this, cardExtensionData));

		eventDispatcher.fireEvent(26);

		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				try {
					voiceAuthorizationHandler.getAuthorizationCode(null, proposedPhoneNumber);
				} catch (TransactionRejectedException e) {
					// A rejection raised by the handler is only logged and does not change state.
					LOG.error("Should not receive this exception here", e);
				}
			}
		});
		executorService.shutdown();
	}

	@Override
	public void carddataReceived(CardDataResponse cardDataResponse, StateTransition stateTransition) {
		// A merchant id of 0 is passed when the lookup fails, because getMerchantId swallows the
		// error.
		stateTransition.changeStateTo(stateFactory.createRequestSentState(getMerchantId(), null, null));

		// The state has already changed here, so a StateException from this lookup leaves the
		// service in request-sent without the card issuer saved.
		long serverRequestId = getServerRequestId();
		cardDataHandler.findAndSaveCardIssuer(cardDataResponse, serverRequestId);

		if(ecrContinueOnCardInfo) {
			LOG.debug("ecrContinueOnCardInfo enabled");
			verifyContinueTransaction(cardDataResponse);
		}
	}

	/**
	 * Reads the id of the request in the transaction stored under the "myntsdi" scope, turning a
	 * data access failure into an unchecked StateException.
	 */
	private long getServerRequestId() {
		try {
			return dataStore.getTransactionInScope("myntsdi").getRequest().getId();
		} catch (DataAccessException e) {
			throw new StateException("Failed getting serverRequest", e);
		}
	}

	/**
	 * Falls back to 0 and logs an error when the data store fails.
	 */
	private int getMerchantId() {
		int merchantId = 0;
		try {
			merchantId = dataStore.getMerchant().getMerchantId();
		} catch (DataAccessException e) {
			LOG.error("Unable to get merchant id from database");
		}
		return merchantId;
	}

	/**
	 * Runs the continue check off the caller's thread; a false answer queues a Cancel action
	 * instead of changing state directly, and a true answer does nothing.
	 */
	private void verifyContinueTransaction(final CardDataResponse cardDataResponse) {
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				boolean continueTransaction = continueTransactionHandler.verifyContinueTransaction(cardDataResponse);
				if (!continueTransaction) {
					LOG.info("Cancelling transaction");
					stateProcessingQueue.putProcessQueueAction(new Cancel());
				}
			}
		});
		executorService.shutdown();
	}
}
