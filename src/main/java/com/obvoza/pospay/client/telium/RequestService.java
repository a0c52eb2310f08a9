/*
 * Declares the operations of a service that drives one exchange with a payment terminal. Requests
 * are started through methods such as sendRequest, getCardData, pingServer, startDataDump or
 * startGetProperties. Results and user answers come back through matching callbacks such as
 * carddataReceived, pingServerResponseReceived, dataDumpReceived or propertiesReceived. getState
 * reports the current phase as a State value.
 */
package com.obvoza.pospay.client.telium;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.commons.terminal.CardTypeDialog;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.request.ManimanCommand;
import com.obvoza.pospay.client.telium.request.OpenPEDRequest;
import com.obvoza.pospay.client.telium.request.TransactionCommand;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.PropertiesResponse;
import com.obvoza.pospay.client.telium.response.TerminalFileResponse;

import java.io.IOException;

import no.pospay.common.additionaldata.AdditionalData;

public interface RequestService {

    /**
     * The phases an implementation reports through getState. Besides the request and response
     * cycle, they cover cancel and abort, TMS connections, waiting for the ECR, auth codes, card
     * data, data dumps, card extensions and SEND_OFFLINES.
     */
    public enum State {
        READY,
        REQUEST_SENT,
        WAIT_FOR_RESPONSE,
        RESPONSE_READY,
        TERMINAL_WAITING_FOR_ECR,
        CANCEL,
        ABORT,
        TMS_CONNECTION_RUNNING,
        CALL_FOR_AUTH_CODE,
        CONFIRM_TRANSACTION,
        ADD_ADDITIONAL_DATA,
        WAITING_FOR_CARD_DATA,
        PING_SENT,
        OPEN_PED,
        DATA_DUMP_REQUESTED,
        PREPARE_CARD_EXTENSIONS,
        CARD_EXTENSIONS,
        SEND_OFFLINES,
        STOP_READ_CARD_QUIETLY
    }

    /**
     * One overload takes transaction commands and the other takes OpenPEDRequest; pingServer also
     * takes a TransactionCommand.
     */
    void sendRequest(TransactionCommand transactionCommand);

    void sendRequest(OpenPEDRequest openPEDCommand);

    State getState();

    void handleResponse(CompleteResponse completeResponse);

    void handleCompleteResponse(CompleteResponse completeResponse);

    void handleCancelResponse(CompleteResponse completeResponse);

    /**
     * Takes additional data and card extension data together; the AdditionalData type is the same
     * one that addAdditionalData receives.
     */
    void moveAlong(AdditionalData additionalData, CardExtensionData cardExtensionData);


    void waitForECR();


    void cancel();

    void carddataReceived(CardDataResponse response);

    void startTMSConnection(ManimanCommand command);


    void callForAuthCode(String phoneNumber);

    void authCodeReceived(String authCode);

    void verifyTransaction(CompleteResponse response);

    void signatureVerificationReturned(boolean verified);

    /**
     * The multi-merchant id and expiry date are passed on unchanged; additionalData carries data
     * already gathered.
     */
    void addAdditionalData(int multiMerchantId, boolean isOnline, AdditionalData additionalData, String expireDate);

    void getCardData(PosPayRequest request, CardTypeDialog cardTypeDialog);

    void pingServer(TransactionCommand ping);

    void pingServerResponseReceived(boolean pinged);

    void reset();

    /**
     * Receives the IOException that ends the service, unlike cancel and abort, which take no
     * cause.
     */
    void cancelAndEndService(IOException e);

    void dataDumpReceived(TerminalFileResponse response);

    void startDataDump(DataDumpType dataDump);

    void readyToStartPinBypassDialog();

    void closePinBypassDialog();

    void forceSignatureVerificationReturned(boolean verifyOk);

    void startGetProperties();

    void propertiesReceived(PropertiesResponse resp);

    void terminalDialogInputReceived(String input);

    void abort();

    void startAsyncPaymentDialog();

    void handleAsyncPaymentDialogResponse(boolean confirm);

    void sendOfflines();

    /**
     * Takes the same request and dialog types as getCardData.
     */
    void getCardTokenData(PosPayRequest request, CardTypeDialog cardTypeDialog);

    void stopReadCardQuietly(PosPayRequest command);

   

}
