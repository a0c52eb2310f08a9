package com.obvoza.pospay.client.telium.state;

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

import java.io.IOException;

import no.pospay.common.additionaldata.AdditionalData;

/**
 * 
 * The concrete States must implement this Interface. Principle
 * for implementation is that the following happens:
 * <ul>
 * <li>If a method wants to change State, it starts with a
 * <code>changeState()</code> point to the next State and then fire something to
 * the terminal. If nothing should be sent, the state might be able to process
 * a stored object</li>
 * <li>Exception: When state is aborted terminal is notified first if the
 * command is <code>cancel</code> and then changed to
 * <code>ReadyState</code> when receiving
 * <code>COMPLETERESPONSE</code>. If the command is <code>abort</code> the state
 * is changed immediately</li>
 * <li>Simple wait for things to happen if possible. Fire notifications to
 * parent if necessary</li>
 * <li>Cancel state does not have to be handled here since this will always be a
 * sequence.</li>
 * </ul>
 *
 */
public interface RequestState
{

    /**
     * Sending a new Request. Save the request, notify state change, save the
     * StateObserver listener and send the request
     * 
     * @param req
     * @param stateTransition
     */
    void sendRequest(TransactionCommand req, StateTransition stateTransition);

    /**
     * Sending a new Request. Save the request, notify state change, save the
     * StateObserver listener and send the request
     * 
     * @param req
     * @param stateTransition
     */
    void sendRequest(OpenPEDRequest req, StateTransition stateTransition);

    /**
     * Generic entry point for a response carrying a status code; cancel states use it to read the
     * terminal's OK or NOK answer to a cancel request.
     */
    void handleResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition);

    /**
     * Called when the terminal finishes a command; an implementation either handles the result or
     * queues it for the state it moves to.
     */
    void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition);

    /**
     * Called with the terminal's answer to a cancel; implementations branch on whether the cancel
     * was approved.
     */
    void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition);

    /**
     * Return the actual state.
     */
    RequestService.State getState();

    /**
     * Notify State waiting
     * 
     */
    void waitForECR(StateTransition stateTransition);

    /**
     * Advances the flow after the state's own step is done, carrying any extra data and card
     * extension data into the next state.
     */
    void moveAlong(StateTransition stateTransition, AdditionalData additionalData, CardExtensionData cardExtensionData);

    /**
     * Cancel method that the state must handle. Remember: please store the
     * current state in a temp variable and send a cancel command. When receiving
     * a Complete response the temp state can be used.
     * 
     * @param req
     * @param eventDispatcher
     * @param stateTransition
     */
    void cancel(OutgoingRequest req, EventDispatcher eventDispatcher, StateTransition stateTransition);

    /**
     * Cancel and end the service when the terminal can no longer be reached.
     * 
     * @param stateTransition
     * @param e
     */
    void cancelAndEndService(StateTransition stateTransition, IOException e);

    /**
     * Abort Method that the state must handle. Remember: please store the
     * current state in a temp variable and send a cancel command. When receiving
     * a Complete response the temp state can be used.
     * 
     * @param req
     * @param eventDispatcher
     * @param stateTransition
     */
    void abort(OutgoingRequest req, EventDispatcher eventDispatcher, StateTransition stateTransition);

    /**
     * Card data read by the terminal; only states that wait for a card act on it.
     */
    void carddataReceived(CardDataResponse data, StateTransition stateTransition);

    /**
     * Starts a TMS connection through the given maniman command.
     */
    void startTMSConnection(ManimanCommand req, StateTransition stateTransition);

    /**
     * Raised when the terminal asks the POS for an authorisation code; phoneNumber is the number
     * to call, or null.
     */
    void callForAuthCode(String phoneNumber, StateTransition stateTransition);

    /**
     * Delivers the code entered at the POS back to the state that asked for it.
     */
    void authCodeReturned(String authCode, StateTransition stateTransition);

    /**
     * Used by signature state to verify the signature when
     * <code>VALIDATESIGNATURE</code> is detected in the TLVList
     */
    void verifyTransaction(StateTransition stateTransition, CompleteResponse response, ResponseHandler responseHandler);

    /**
     * Result of the POS operator checking the customer's signature.
     */
    void signatureVerificationReturned(boolean verified, StateTransition stateTransition);

    /**
     * Builds and sends the additional data for the given multi-merchant id.
     */
    void addAdditionalData(StateTransition stateTransition, int multiMerchantId, boolean isOnline, AdditionalData additionalData, String expireDate);

    /**
     * Requests card data without running a full transaction.
     */
    void getCardData(OutgoingRequest outgoingRequest, PosPayRequest posPayRequest, StateTransition stateTransition);

    /**
     * Asks the terminal to check that the server can be reached; the answer arrives through
     * pingServerResponseReceived.
     */
    void pingServer(OutgoingRequest request, StateTransition stateTransition);

    /**
     * Answer to pingServer.
     */
    void pingServerResponseReceived(boolean serverReachable, StateTransition stateTransition);

    /**
     * One file returned during a data dump started by startDataDump.
     */
    void dataDumpReceived(TerminalFileResponse fileResponse, StateTransition stateTransition);

    /**
     * Start getting filedata. The dataDumpType is to indicate if it should be done by
     * filename, www, or by type. The data is optional. Only for type != config
     * should it be used!
     * 
     * @param dataDumpType
     * @param tcpAddress
     */
    void startDataDump(DataDumpType dataDumpType, String tcpAddress, int tcpPort, StateTransition stateTransition);

    /**
     * Tells the state whether the POS is ready to show the PIN bypass dialog.
     */
    void readyToStartPinBypassDialog(boolean pinBypassEnabled);

    /**
     * Closing the pinbypassdialog when in wait for response. Tries to send
     * pinbypassclosed to terminal
     * 
     * @param stateTransition
     */
    void closePinBypassDialog(StateTransition stateTransition);

    /**
     * The user rejected to verify the signature at POS. Move on and send it.
     * 
     * @param verifyOk
     */
    void forceSignatureVerificationReturned(boolean verifyOk, StateTransition stateTransition);

    /**
     * Sending properties to terminal. This can be either when requesting
     * configuration disabling or enabling configuration
     * 
     * @param response
     */
    void propertiesReceived(PropertiesResponse response, StateTransition stateTransition);

    /**
     * The request for getting properties is sent.
     * 
     * @param stateTransition
     */
    void startGetProperties(StateTransition stateTransition);

    /**
     * Received input from user pin by using terminal dialog
     * 
     * @param input
     */
    void terminalDialogInputReceived(String input, StateTransition stateTransition);

    /**
     * Start async payment dialog
     * 
     */
    void startAsyncPaymentDialog(StateTransition stateTransition);

    /**
     * Respond to the async payment dialog
     * 
     * @param continueWithPayment
     * @param stateTransition
     */
    void handleAsyncPaymentDialogResponse(boolean continueWithPayment, StateTransition stateTransition);

    /**
     * Sends stored offline transactions through the given request.
     */
    void sendOfflines(OutgoingRequest request, StateTransition stateTransition);

    /**
     * Requests a card token instead of the raw card data.
     */
    void getCardTokenData(OutgoingRequest outgoingRequest, PosPayRequest posPayRequest, StateTransition stateTransition);

    /**
     * Stops an ongoing card read without raising the usual cancel events.
     */
    void stopReadCardQuietly(OutgoingRequest outgoingRequest, PosPayRequest posPayRequest, StateTransition stateTransition);
}
