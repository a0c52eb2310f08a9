/*
 * Holds the terminal in the OPEN_PED state, where card data can arrive before the transaction
 * command does. Card data from the terminal is only buffered at first; when a transaction command
 * comes in, the buffered data is saved and the card issuer resolved. If enabled, the ECR is asked
 * off-thread whether to continue, and a force-signature dialog may be opened. The state then
 * switches to request-sent and forwards the command. The constructor blocks terminal connection
 * resets; cancel and the complete-response reset path allow them again. The complete-response path
 * then reopens the PED with a fresh request.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.core.dialog.generic.impl.VerificationFactory;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.carddata.CardDataHandler;
import com.obvoza.pospay.client.telium.dialog.ContinueTransactionHandler;
import com.obvoza.pospay.client.telium.request.OpenPEDRequest;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.request.TransactionCommand;
import com.obvoza.pospay.client.telium.request.Validatable;
import com.obvoza.pospay.client.telium.request.impl.TerminalPropertiesHandler;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.exceptions.StateException;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.telium.tlv.TLVException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenPEDState extends NullState {
	private static final Logger LOG = LoggerFactory.getLogger(OpenPEDState.class);
	/**
	 * Card data held from carddataReceived until sendRequest uses it; null means none has arrived
	 * yet or handleCompleteResponse has cleared it.
	 */
	private CardDataResponse cardDataResponse;
	private CardDataHandler cardDataHandler;
	private StateFactory stateFactory;
	private MyntTerminal terminal;
	private EventDispatcher eventDispatcher;
	private DataStore dataStore;
	private StateProcessingQueue stateProcessingQueue;
	private ContinueTransactionHandler continueTransactionHandler;
	private boolean ecrContinueOnCardInfo;
	/**
	 * Only readyToStartPinBypassDialog(true) sets this, and nothing in this class clears it.
	 */
	private boolean readyToStartPinBypassDialog = false;
	private VerificationFactory verificationFactory;
	private boolean useNewCancelResponse;
	private TerminalPropertiesHandler terminalPropertiesHandler;
	
	public OpenPEDState(StateFactory stateFactory, MyntTerminal terminal, DataStore dataStore, 
			EventDispatcher eventDispatcher, CardDataHandler cardDataHandler, StateProcessingQueue stateProcessingQueue, 
			ContinueTransactionHandler continueTransactionHandler, boolean ecrContinueOnCardInfo, 
			VerificationFactory verificationFactory, boolean useNewCancelResponse, TerminalPropertiesHandler terminalPropertiesHandler) {
		this.stateFactory = stateFactory;
		this.terminal = terminal;
		this.dataStore = dataStore;
		this.eventDispatcher = eventDispatcher;
		this.cardDataHandler = cardDataHandler;
		this.stateProcessingQueue = stateProcessingQueue;
		this.continueTransactionHandler = continueTransactionHandler;
		this.ecrContinueOnCardInfo = ecrContinueOnCardInfo;
		this.verificationFactory = verificationFactory;
		this.useNewCancelResponse = useNewCancelResponse;
		this.terminalPropertiesHandler = terminalPropertiesHandler;
		
		// Connection resets stay blocked while the PED is open; cancel and handleCompleteResponse
		// re-enable them when the session is expected to end.
		terminal.preventConnectionResetOnNextReset();
		setState(RequestService.State.OPEN_PED);
	}

	@Override
	public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher, StateTransition stateTransition) {
		// With the new cancel response flow the current state is kept while the cancel is sent;
		// otherwise a cancel-request state wrapping this one is installed first.
		if(!useNewCancelResponse) {
			stateTransition.changeStateTo(stateFactory.createCancelRequestState(this));
		}
		terminalPropertiesHandler.setPropertiesRequestSentStatus(false);
		terminal.sendRequest(request);
		// Resets are accepted only after the cancel has gone out.
		terminal.acceptConnectionResetOnNextReset();
	}

	@Override
	public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
		// A cancel-and-end triggered by an IOException is ignored here, so the state stays
		// OPEN_PED.
		LOG.debug("cancelAndEndService action swallowed");
	}

	@Override
	public void carddataReceived(CardDataResponse cardDataResponse, StateTransition stateTransition) {
		// Nothing is processed yet; event 555 is fired and the data waits for sendRequest.
		this.cardDataResponse = cardDataResponse;
		eventDispatcher.fireEvent(555);
	}

	@Override
	public void sendRequest(TransactionCommand request, StateTransition stateTransition) {
		// The command must also implement Validatable, or this cast throws ClassCastException.
		Validatable validatableRequest = (Validatable)request;
		
		if(!validatableRequest.isValid()) {
			throw new TLVException("Could not create TLV object due to invalid data in the Request");
		}
		
		// Read from the "myntsdi" transaction in the data store; a DataAccessException becomes a
		// StateException.
		long requestId = getRequestId();
		
		if (cardDataResponse != null) {

			cardDataHandler.saveBufferedCardData(cardDataResponse);

			boolean hasIssuer = cardDataHandler.findAndSaveCardIssuer(cardDataResponse, requestId);
			// Without a known issuer, the method returns without changing state or sending the
			// command.
			if (!hasIssuer) {
				return;
			}
			if (ecrContinueOnCardInfo) {
				// The ECR check runs on its own single-thread executor, so the command below is
				// sent without waiting. If the ECR declines, a Cancel is queued later.
				ExecutorService executorService = Executors.newSingleThreadExecutor();
				executorService.submit(new Runnable() {
					
					@Override
					public void run() {
						if (!continueTransactionHandler.verifyContinueTransaction(cardDataResponse)) {
							LOG.info("Canceling transaction");
							stateProcessingQueue.putProcessQueueAction(new Cancel());
							return;
						}
					}
				});
				// shutdown stops new submissions while the already submitted check still runs to
				// completion.
				executorService.shutdown();
			}
		}
		
		LOG.debug("ready to start pin bypass dialog: " + readyToStartPinBypassDialog);
		// The dialog opens only if pin bypass was enabled earlier and signature verification is
		// allowed for the card of the current request id.
		if(readyToStartPinBypassDialog && cardDataHandler.isSignaturVerificationAllowedForCard(getRequestId()) && 
				cardDataHandler.isSignaturVerificationAllowedForCard(getRequestId())) {
			try {
				verificationFactory.executeAsynchForceSignatureHandler();
			} catch (InterruptedException | ExecutionException e) {
				LOG.error("Could not open Pin bypass dialog"+ e.getMessage());
			}
		}
		
		// The state is switched before sending, so the terminal's reply is handled by the
		// request-sent state rather than this one.
		stateTransition.changeStateTo(stateFactory.createRequestSentState(request.getMerchantId(), null, null));	
		terminal.sendRequest(request);
		
	}
	
	@Override
	public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
		LOG.info("Resetting card data and terminal communication. Sending new request to the terminal");
		terminal.acceptConnectionResetOnNextReset();
		// The order is: allow a reset, reset communication, wait about a second, clear the
		// buffered card data, send a new OpenPEDRequest, then block resets again.
		terminal.resetTerminalCommunication();
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// An interrupt only shortens the wait; the reopen still proceeds.
			LOG.error(e.getMessage());
		}
		cardDataResponse = null;
		terminal.sendRequest(new OpenPEDRequest(0));
		terminal.preventConnectionResetOnNextReset();
	}
	
	@Override
	public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
		eventDispatcher.fireEvent(560);
		// The response content is not inspected here; event 560 is always fired and the state
		// returns to ready.
		stateTransition.changeStateTo(stateFactory.createReadyState());
	}

	private long getRequestId() {
		try {
			return dataStore.getTransactionInScope("myntsdi").getRequest().getId();
		} catch (DataAccessException e) {
			throw new StateException("Failed getting serverRequest", e);
		}
	}
	
	@Override
	public void readyToStartPinBypassDialog(boolean pinBypassEnabled) {
		// A false argument leaves an earlier true value in place.
		if(!pinBypassEnabled) {
			return;
		}
		
		this.readyToStartPinBypassDialog = true;
	}
	
	@Override
	public void startAsyncPaymentDialog(StateTransition stateTransition) {
		LOG.info("Start async purchase is not supported in OPEN_PED state");
	}
}
