/*
 * Spring bean that implements RequestService by passing every call to the current RequestState. It
 * also implements StateTransition, so states can replace themselves through changeStateTo. Each
 * state method receives this context back and decides whether to switch state, send a terminal
 * request or queue work. The context starts in the ready state, and every return to ready from
 * another state notifies StateObserver listeners. Many entry points are synchronized on the
 * context, which serializes them with state changes; others, such as carddataReceived and
 * callForAuthCode, call the current state without taking the lock.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.commons.terminal.CancelStatus;
import com.obvoza.pospay.client.commons.terminal.CardTypeDialog;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.ResponseProvider;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.core.utils.SpringConfigHelper;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.carddata.CardDataHandler;
import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.request.CancelRequest;
import com.obvoza.pospay.client.telium.request.GetCardDataRequest;
import com.obvoza.pospay.client.telium.request.GetCardTokenDataRequest;
import com.obvoza.pospay.client.telium.request.ManimanCommand;
import com.obvoza.pospay.client.telium.request.OpenPEDRequest;
import com.obvoza.pospay.client.telium.request.PingServerRequest;
import com.obvoza.pospay.client.telium.request.SendOfflinesRequest;
import com.obvoza.pospay.client.telium.request.StopReadCardQuietlyRequest;
import com.obvoza.pospay.client.telium.request.TransactionCommand;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.PropertiesResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.response.TerminalFileResponse;
import com.obvoza.pospay.client.telium.response.impl.AbortResponseHandler;
import com.obvoza.pospay.client.telium.state.RequestState;
import com.obvoza.pospay.client.telium.state.StateObserver;
import com.obvoza.pospay.client.telium.state.StateTransition;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.annotation.PreDestroy;

import no.pospay.common.additionaldata.AdditionalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("defaultRequestService")
class RequestStateContext implements RequestService, StateTransition {

	private static final Logger LOG = LoggerFactory.getLogger(RequestStateContext.class);

	/**
	 * The current state; replaced only through changeStateTo, and every delegating method reads it
	 * at call time.
	 */
	private RequestState requestState;
	private ResponseHandler responseHandler;
	private ResponseProvider responseProvider;
    private StateFactory stateFactory;

	@Autowired
	private AbortResponseHandler abortResponseHandler;

	@Autowired
	private EventDispatcher eventDispatcher;

	@Autowired
	private CardDataHandler cardDataHandler;

	@Autowired
	private TerminalCancelHandler terminalCancelHandler;

	private final StateObserver stateObserver;

	/**
	 * Passed to the current state on each readyToStartPinBypassDialog call rather than kept by the
	 * states.
	 */
	@Value("${pinBypass.enabled}")
	private boolean pinBypassEnabled;

	/**
	 * Port sent to the terminal for a data dump; the host comes from getClientHostAddress.
	 */
	@Value("${terminaldump.port}")
	private int tcpPort;

	@Value("${terminaldump.addr}")
	private String tcpHost;

	@Value("${relay.enabled}")
	private boolean relayEnabled;

	@Value("${relay.src.addr}")
	private String relayAddress;

	/**
	 * Passed into every GetCardDataRequest built by getCardData.
	 */
	@Value("${nonPaymentToken.enabled}")
	private boolean nonPaymentToken;

	@Autowired
	RequestStateContext(@Qualifier("mainResponseHandler") ResponseHandler responseHandler,
						ResponseProvider responseProvider, StateObserver stateObserver,
						SpringConfigHelper springConfigHelper, StateFactory stateFactory) {
		this.stateObserver = stateObserver;
        this.responseHandler = responseHandler;
        this.responseProvider = responseProvider;
        this.stateFactory = stateFactory;
		// No listener is notified here because there is no previous state yet. changeStateTo is
		// final, so no override can run while the object is still being constructed.
		changeStateTo(stateFactory.createReadyState());
	}

	@Override
	public void reset() {
		// Installs a fresh ready state; if the current state is not ready, listeners are notified
		// just as for any other return to ready.
		changeStateTo(stateFactory.createReadyState());
	}

	@Override
	public synchronized State getState() {
		return requestState.getState();
	}

	@Override
	public synchronized void sendRequest(final TransactionCommand request) {
		requestState.sendRequest(request, this);
	}

	@Override
	public synchronized void sendRequest(final OpenPEDRequest request) {
		requestState.sendRequest(request, this);
	}

	@Override
	public final synchronized void changeStateTo(final RequestState state) {
		LOG.info("****STATE CHANGE: Changing state to " + state.getState().name() + " state");
		// The outgoing state is kept only to choose which notification to send below.
		RequestState previousState = this.requestState;
		this.requestState = state;
		// Listeners are notified only on a return to ready: ABORTED after an abort, COMPLETE after
		// any other state.
		if (previousState != null && requestState instanceof ReadyState) {
			if (previousState.getState() == State.ABORT) {
				stateObserver.notifyListener(StateObserver.ABORTED);
			} else {
				stateObserver.notifyListener(StateObserver.COMPLETE);
			}
		}
		LOG.info("****STATE CHANGE: Successfully changed state to " + state.getState().name() + " state");
	}

	@Override
	public synchronized void handleResponse(final CompleteResponse completeResponse) {
		requestState.handleResponse(completeResponse, responseHandler, this);
	}

	@Override
	public synchronized void handleCompleteResponse(final CompleteResponse completeResponse) {
		requestState.handleCompleteResponse(completeResponse, responseHandler, this);
	}

	@Override
	public synchronized void handleCancelResponse(final CompleteResponse completeResponse) {
		// The terminal's approval is recorded before the state reacts, so a continue handled
		// afterwards sees the transaction as cancelled.
		if (completeResponse.isCancelApproved()) {
			terminalCancelHandler.setCancelStatus(CancelStatus.CANCEL_STATUS_APPROVED.getValue());
		}
		requestState.handleCancelResponse(completeResponse, responseHandler, this);
	}

	@Override
	public synchronized void moveAlong(AdditionalData additionalData, CardExtensionData cardExtensionData) {
		requestState.moveAlong(this, additionalData, cardExtensionData);
	}

	@Override
	public synchronized void waitForECR() {
		requestState.waitForECR(this);
	}

	@Override
	public synchronized void cancel() {
		// Each call builds a new CancelRequest; the current state decides whether to send it and
		// which state follows.
		requestState.cancel(new CancelRequest(), eventDispatcher, this);
	}

	@Override
	public synchronized void abort() {
		// Abort also sends a CancelRequest; only the state's abort handling differs from cancel.
		requestState.abort(new CancelRequest(), eventDispatcher, this);
	}

	@Override
	public void carddataReceived(CardDataResponse cardDataResponse) {
		// The card data is saved and listeners are told before the current state reacts to it.
		cardDataHandler.saveBufferedCardData(cardDataResponse);
		stateObserver.notifyListener(StateObserver.RECEIVED_CARDDATA);
		requestState.carddataReceived(cardDataResponse, this);
	}

	@Override
	public void startTMSConnection(ManimanCommand request) {
		requestState.startTMSConnection(request, this);
	}

	@Override
	public void callForAuthCode(String phoneNumber) {
		requestState.callForAuthCode(phoneNumber, this);
	}

	@Override
	public void authCodeReceived(String authCode) {
		requestState.authCodeReturned(authCode, this);
	}

	@Override
	public void verifyTransaction(CompleteResponse completeResponse) {
		requestState.verifyTransaction(this, completeResponse, responseHandler);
	}

	@Override
	public void signatureVerificationReturned(boolean verifyOk) {
		requestState.signatureVerificationReturned(verifyOk, this);
	}

	@Override
	public void addAdditionalData(int multiMerchantId, boolean isOnline, AdditionalData additionalData,
			String expireDate) {
		requestState.addAdditionalData(this, multiMerchantId, isOnline, additionalData, expireDate);
	}

	@Override
	public void getCardData(PosPayRequest posPayRequest, CardTypeDialog dialog) {
		// Builds a fresh request per call, carrying the dialog and the configured
		// non-payment-token flag.
		this.requestState.getCardData(new GetCardDataRequest(dialog, nonPaymentToken), posPayRequest, this);
	}

	@Override
	public void getCardTokenData(PosPayRequest posPayRequest, CardTypeDialog dialog) {
		this.requestState.getCardTokenData(new GetCardTokenDataRequest(dialog), posPayRequest, this);
	}

	@Override
	public void pingServer(TransactionCommand request) {
		// The passed request is ignored; a new PingServerRequest is always sent instead.
		this.requestState.pingServer(new PingServerRequest(), this);
	}

	@Override
	public void pingServerResponseReceived(boolean success) {
		this.requestState.pingServerResponseReceived(success, this);
	}

	@Override
	public void terminalDialogInputReceived(String terminalDialogInput) {
		this.requestState.terminalDialogInputReceived(terminalDialogInput, this);
	}

	@Override
	public void readyToStartPinBypassDialog() {
		this.requestState.readyToStartPinBypassDialog(this.pinBypassEnabled);
	}

	@Override
	public void closePinBypassDialog() {
		this.requestState.closePinBypassDialog(this);
	}

	@Override
	public void cancelAndEndService(IOException ioException) {
		this.requestState.cancelAndEndService(this, ioException);
	}

	@Override
	public void dataDumpReceived(TerminalFileResponse dataDumpFile) {
		this.requestState.dataDumpReceived(dataDumpFile, this);
	}

	@Override
	public void startDataDump(DataDumpType dataDumpType) {
		// The host may be null if the local address lookup failed; it is passed on unchanged.
		this.requestState.startDataDump(dataDumpType, getClientHostAddress(), this.tcpPort, this);
	}

	@Override
	public void forceSignatureVerificationReturned(boolean verifyOk) {
		requestState.forceSignatureVerificationReturned(verifyOk, this);
	}

	/**
	 * The relay address wins when relay is enabled; otherwise a non-empty configured host is used;
	 * otherwise the machine's own address. For example, with relay disabled and an empty host,
	 * InetAddress supplies the local address. A failed lookup is logged and null is returned.
	 */
	private String getClientHostAddress() {
		String hostAddress = null;
		if (this.relayEnabled) {
			hostAddress = this.relayAddress;
		} else if (!this.tcpHost.isEmpty()) {
			hostAddress = this.tcpHost;
		} else {
			try {
				hostAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				LOG.error("Could not get host address", e);
			}
		}
		return hostAddress;
	}

	@Override
	public void propertiesReceived(PropertiesResponse propertiesResponse) {
		requestState.propertiesReceived(propertiesResponse, this);
	}

	@Override
	public void startGetProperties() {
		this.requestState.startGetProperties(this);
	}

	@Override
	public void startAsyncPaymentDialog() {
		this.requestState.startAsyncPaymentDialog(this);
	}

	@Override
	public void handleAsyncPaymentDialogResponse(boolean continueWithPayment) {
		this.requestState.handleAsyncPaymentDialogResponse(continueWithPayment, this);
	}

	@Override
	public void stopReadCardQuietly(PosPayRequest posPayRequest) {
		this.requestState.stopReadCardQuietly(new StopReadCardQuietlyRequest(), posPayRequest, this);
	}

	@Override
	public void sendOfflines() {
		this.requestState.sendOfflines(new SendOfflinesRequest(), this);
	}

	@PreDestroy
	public void cleanup() {
		LOG.debug("Cleanup invoked. Send cancel to terminal and ecr if not in ready state");
		if (getState() != RequestService.State.READY) {
			requestState.cancel(new CancelRequest(), eventDispatcher, this);
			eventDispatcher.fireEvent(1510);
			eventDispatcher.releaseFinalEvent();
		}
	}
}
