/*
 * Provides the default behaviour for every RequestState operation. A state subclass extends it and
 * overrides only the calls it accepts; each other call throws UnsupportedStateOperationException
 * naming the current state. cancel and abort differ: they fire event 23 instead of throwing. The
 * state name comes from the field set through setState, which subclasses call in their
 * constructors. If it was never set, getState throws the package's own IllegalStateException;
 * because each throwing default builds its message with getState, that exception then replaces the
 * unsupported-operation one.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.request.ManimanCommand;
import com.obvoza.pospay.client.telium.request.OpenPEDRequest;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.request.TransactionCommand;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.PropertiesResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.response.TerminalFileResponse;
import com.obvoza.pospay.client.telium.state.RequestState;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.state.UnsupportedStateOperationException;

import java.io.IOException;

import no.pospay.common.additionaldata.AdditionalData;

import org.springframework.stereotype.Component;

/**
 * Registered with Spring under the name defaultRequestState; that instance has no state unless
 * setState is called on it, so its throwing defaults end in IllegalStateException, while cancel
 * and abort still fire event 23.
 */
@Component("defaultRequestState")
class NullState implements RequestState {

    /**
     * Null until setState is called; the subclasses here set it in their constructors.
     */
    private RequestService.State state;

    @Override
    public RequestService.State getState() {
        // Fully qualified to use the project's own IllegalStateException rather than the java.lang
        // one.
        if (state == null) throw new com.obvoza.pospay.client.telium.state.IllegalStateException("getState() called on a RequestService in NullState. " +
                "Please contact support@vendor.example");
        return state;
    }

    /**
     * Accepts any value, including null, which puts the object back where getState throws.
     */
    public void setState(RequestService.State state) {
        this.state = state;
    }

    /**
     * Sending a terminal request is not supported by default.
     * @param request
     * @param stateTransition
     */
    @Override
    public void sendRequest(TransactionCommand request, StateTransition stateTransition) {
        // Every throwing default follows this pattern, with the message naming the current state,
        // e.g. CARD_EXTENSIONS when called on a CardExtensionsState.
        throw new UnsupportedStateOperationException("Send request is not supported in " + getState().name()+ " state");
    }

    @Override
    public void sendRequest(OpenPEDRequest request, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Send openPED request is not supported in " + getState().name()+ " state");
    }

    @Override
    public void handleResponse(CompleteResponse response, ResponseHandler responseHandler,
                               StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("handle response is not supported in " + getState().name()+ " state");
    }

    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler,
                                       StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("handle complete response is not supported in " + getState().name()+ " state");
    }

    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler,
                                     StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("handle cancel response is not supported in " + getState().name()+ " state");
    }

    @Override
    public void waitForECR(StateTransition stateTransition) {
        // CardExtensionsState overrides this with an empty body; here it throws.
        throw new UnsupportedStateOperationException("wait for ecr is not supported in " + getState().name()+ " state");
    }

    @Override
    public void moveAlong(StateTransition stateTransition, AdditionalData additionalData, CardExtensionData cardExtensionData) {
        // Overridden by CardExtensionsState, where it continues the transaction after card
        // extensions.
        throw new UnsupportedStateOperationException("continue is not supported in " + getState().name()+ " state");
    }

    @Override
    public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher,
                       StateTransition stateTransition) {
        // Does not call getState, so it works even without a state; no request is sent, the state
        // does not change, and the request and transition are ignored.
        eventDispatcher.fireEvent(23);
    }

    @Override
    public void abort(OutgoingRequest request, EventDispatcher eventDispatcher, StateTransition stateTransition) {
        // Same behaviour as cancel: only event 23 fires and nothing is sent.
        eventDispatcher.fireEvent(23);
    }

    @Override
    public void carddataReceived(CardDataResponse cardDataResponse, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("card data receiving is not supported in " + getState().name()+ " state");
    }

    @Override
    public void startTMSConnection(ManimanCommand request, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("starting TMS connection is not supported in " + getState().name()+ " state");
    }

    @Override
    public void callForAuthCode(String phoneNumber, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("call for auth code is not supported in " + getState().name()+ " state");
    }

    @Override
    public void authCodeReturned(String authCode, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("auth code returned is not supported in " + getState().name()+ " state");
    }

    @Override
    public void verifyTransaction(StateTransition stateTransition, CompleteResponse completeResponse,
                                  ResponseHandler responseHandler) {
        // Among the states here, only ConfirmTransactionState overrides this and
        // signatureVerificationReturned.
        throw new UnsupportedStateOperationException("verify signature is not supported in " + getState().name()+ " state");
    }

    @Override
    public void signatureVerificationReturned(boolean signatureOk, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("signature verification returned is not supported in " + getState().name()+ " state");
    }

    @Override
    public void addAdditionalData(StateTransition stateTransition, int multiMerchantId,
                                  boolean isOnline, AdditionalData additionalData, String expireDate) {
        throw new UnsupportedStateOperationException("adding additional data is not supported in " + getState().name()+ " state");
    }

    @Override
    public void getCardData(OutgoingRequest request, PosPayRequest ppRequest, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("requesting card data is not supported in " + getState().name()+ " state");
    }

    @Override
    public void pingServer(OutgoingRequest request, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("requesting ping is not supported in " + getState().name()+ " state");
    }

    @Override
    public void pingServerResponseReceived(boolean success, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Ping response is not supported in " + getState().name()+ " state");
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        // The only default that keeps a cause: the IOException is attached to the thrown
        // exception.
        throw new UnsupportedStateOperationException("Cancel and End service is not supported in " + getState().name()+ " state", ioException);
    }

    @Override
    public void dataDumpReceived(TerminalFileResponse terminalFileResponse, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Data dump response is not supported in " + getState().name()+ " state");
    }

    @Override
    public void startDataDump(DataDumpType dataDumpType, String tcpHost, int tcpPort, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Requesting data dump is not supported in " + getState().name()+ " state");
    }

    @Override
    public void readyToStartPinBypassDialog(boolean pinBypassEnabled) {
        // Takes no StateTransition, so an overriding state can act only through its own fields, as
        // CardExtensionsState does with its VerificationFactory.
        throw new UnsupportedStateOperationException("Ready to start Pin bypass dialog is not supported in " + getState().name()+ " state");
    }

    @Override
    public void closePinBypassDialog(StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Cancel Pin bypass dialog is not supported in " + getState().name()+ " state");
    }

    @Override
    public void forceSignatureVerificationReturned(boolean verifyOk, StateTransition stateTransition) {
        // Overridden by CardExtensionsState, which sends a PinBypassRequest when the result is
        // true.
        throw new UnsupportedStateOperationException("Force signature verification returned is not supported in " + getState().name()+ " state");
    }

    @Override
    public void propertiesReceived(PropertiesResponse propertiesResponse, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Properties received is not supported in " + getState().name()+ " state");
    }

    @Override
    public void startGetProperties(StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Start get properties is not supported in " + getState().name()+ " state");
    }

    @Override
    public void terminalDialogInputReceived(String input, StateTransition stateTransition) {
        // Overridden by CardExtensionsState, which stores the input in its additional data
        // collector.
        throw new UnsupportedStateOperationException("Terminal dialog input is not supported in " + getState().name()+ " state");
    }

    @Override
    public void startAsyncPaymentDialog(StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Start async payment dialog is not supported in " + getState().name()+ " state");
    }

    @Override
    public void handleAsyncPaymentDialogResponse(boolean startAsyncPayment, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Start async paymen is not supported in " + getState().name()+ " state");
    }

    @Override
    public void sendOfflines(OutgoingRequest request, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("Send offlines is not supported in " + getState().name()+ " state");
    }

    @Override
    public void getCardTokenData(OutgoingRequest request, PosPayRequest ppRequest, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("requesting card data is not supported in " + getState().name()+ " state");
    }

    @Override
    public void stopReadCardQuietly(OutgoingRequest request, PosPayRequest ppRequest, StateTransition stateTransition) {
        throw new UnsupportedStateOperationException("request to stop read card quietly is not supported in " + getState().name()+ " state");
    }
}
