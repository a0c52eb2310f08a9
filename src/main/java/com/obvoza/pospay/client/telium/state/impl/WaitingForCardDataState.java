/*
 * Handles the terminal's state while a payment request waits for card data. When card data arrives
 * and the transaction in scope is an uncompleted "Cash" service, it finishes that transaction
 * locally as loyalty cash: card extensions are resolved, the transaction is marked approved and
 * completed, a customer receipt is built, records are saved, events are fired and the additional
 * data is sent to the server. In every other case the card fields are written out as labelled text
 * lines and handed to the response provider. Terminal responses, cancel responses and
 * cancel-and-end all move the state machine back to ready. The field cardExtensionData is written
 * by the two loyalty handlers and read by buildReceipt, so receipts can only be built after
 * extension handling has run.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.google.common.io.BaseEncoding;
import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.cardextensions.CardExtensionsHandler;
import com.obvoza.pospay.client.cardextensions.server.CardType;
import com.obvoza.pospay.client.cardextensions.server.TypeDefinition;
import com.obvoza.pospay.client.commons.additionaldata.AdditionalDataVersion;
import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.commons.util.ReceiptVo;
import com.obvoza.pospay.client.core.FinancialUtils;
import com.obvoza.pospay.client.core.ResponseProvider;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.AdditionalDataItem;
import com.obvoza.pospay.client.data.model.AdditionalDataRequest;
import com.obvoza.pospay.client.data.model.AdditionalDataResponse;
import com.obvoza.pospay.client.data.model.AdditionalDataTransaction;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.exceptions.CommunicationException;
import com.obvoza.pospay.client.receipt.ReceiptBuilder;
import com.obvoza.pospay.client.receipt.ReceiptText;
import com.obvoza.pospay.client.receipt.ReceiptUtils;
import com.obvoza.pospay.client.servercommunication.ServerAccess;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.carddata.CardDataHandler;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import no.pospay.common.additionaldata.AdditionalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the callbacks that matter while card data is pending; every other callback is
 * inherited from NullState.
 */
public class WaitingForCardDataState extends NullState {

    private static final Logger LOG = LoggerFactory.getLogger(WaitingForCardDataState.class);

    private StateFactory stateFactory;
    private MyntTerminal terminal;
    private ResponseProvider responseProvider;
    private StateProcessingQueue stateProcessingQueue;
    private EventDispatcher eventDispatcher;

    private DataStore dataStore;

    /**
     * Null until handleManualLoyaltyCash or handleLoyaltyCash stores the result of
     * handleExtensions; buildReceipt reads its loyalty track.
     */
    private CardExtensionData cardExtensionData;
    private CardExtensionsHandler cardExtensionsHandler;
    private ServerAccess serverAccess;
    private CardDataHandler cardDataHandler;
    private FinancialUtils financialUtils;
    private ReceiptUtils receiptUtils;
    private ReceiptBuilder receiptBuilder;
    /**
     * Held as FinancialRequest because the loyalty path needs its cash amount, loyalty PAN and POS
     * reference.
     */
    private FinancialRequest request;
    /**
     * When false, cancel first moves to a cancel-request state before sending; when true the state
     * stays put and only the request is sent.
     */
    private boolean useNewCancelResponse;
    private TerminalCancelHandler terminalCancelHandler;

    private AdditionalDataVersion additionalDataVersion;

    public WaitingForCardDataState(
            StateFactory stateFactory,
            MyntTerminal terminal,
            ResponseProvider responseProvider,
            StateProcessingQueue stateProcessingQueue,
            EventDispatcher eventDispatcher,
            DataStore dataStore,
            CardExtensionsHandler cardExtensionsHandler,
            ServerAccess serverAccess,
            CardDataHandler cardDataHandler,
            FinancialUtils financialUtils, ReceiptUtils receiptUtils, ReceiptBuilder receiptBuilder, PosPayRequest request,
            boolean useNewCancelResponse,
            TerminalCancelHandler terminalCancelHandler, AdditionalDataVersion additionalDataVersion) {
        this.stateFactory = stateFactory;
        this.terminal = terminal;
        this.responseProvider = responseProvider;
        this.eventDispatcher = eventDispatcher;
        this.dataStore = dataStore;

        this.cardExtensionsHandler = cardExtensionsHandler;
        this.serverAccess = serverAccess;
        this.cardDataHandler = cardDataHandler;
        this.financialUtils = financialUtils;
        this.receiptUtils = receiptUtils;
        this.receiptBuilder = receiptBuilder;
        // The cast throws ClassCastException if the caller passes a PosPayRequest that is not a
        // FinancialRequest.
        this.request = (FinancialRequest) request;
        this.stateProcessingQueue = stateProcessingQueue;
        this.useNewCancelResponse = useNewCancelResponse;
        this.terminalCancelHandler = terminalCancelHandler;
        this.additionalDataVersion = additionalDataVersion;

        // Tags this instance with WAITING_FOR_CARD_DATA so the rest of the state machine can tell
        // which state is active.
        setState(RequestService.State.WAITING_FOR_CARD_DATA);
    }

    @Override
    public void carddataReceived(CardDataResponse cardDataResponse, StateTransition stateTransition) {
        // The loyalty-cash branch is taken only for an uncompleted Cash transaction; anything else
        // is treated as a plain card read.
        if (isCurrentTxCashService()) {
            try {
                // A loyalty PAN on the stored server request with no card data response means the
                // card was keyed in, so the track already stored on the request is used instead of
                // a card read.
                if (getRequest().getLoyaltyPan() !=null && cardDataResponse == null) {
                    handleManualLoyaltyCash(request);
                } else {
                    handleLoyaltyCash(cardDataResponse, request);
                }
            } catch (TransactionException e) {
                LOG.error("Failed to handle loyalty cash ", e);
                // The event IDs 1530, 1549 and 3021 that the handlers raise are passed through
                // unchanged; any other failure is reported as 1511. A Cancel is then queued so the
                // terminal side is stopped as well.
                if(e.getEventId() == 1530){
                    eventDispatcher.fireEvent(1530);
                } else if(e.getEventId() == 1549){
                    eventDispatcher.fireEvent(1549);
                } else if(e.getEventId() == 3021) {
                    eventDispatcher.fireEvent(3021);
                } else {
                    eventDispatcher.fireEvent(1511);
                }
                stateProcessingQueue.putProcessQueueAction(new Cancel());
            }
            // Both success and failure end in the ready state; the queued Cancel is what signals
            // failure.
            stateTransition.changeStateTo(stateFactory.createReadyState());
        } else {
            // The state changes before the response is built, so the ready state is already active
            // by the time the caller receives the card data.
            stateTransition.changeStateTo(stateFactory.createReadyState());

            // Each non-null, non-empty field becomes one "label:value" line ended by the platform
            // line separator; for example track2 "1234=56" and AID "A000" give "2:1234=56" and
            // "AID:A000" on two lines, in that fixed order.
            StringBuffer buf = new StringBuffer();
            String track1 = cardDataResponse.getTrack1();
            if (track1 != null && !track1.equals("")) {
                buf.append("1:");
                buf.append(track1);
                buf.append(System.getProperty("line.separator"));
            }
            String track2 = cardDataResponse.getTrack2();
            if (track2 != null && !track2.equals("")) {
                buf.append("2:");
                buf.append(track2);
                buf.append(System.getProperty("line.separator"));
            }
            String track3 = cardDataResponse.getTrack3();
            if (track3 != null && !track3.equals("")) {
                buf.append("3:");
                buf.append(track3);
                buf.append(System.getProperty("line.separator"));
            }
            String aid = cardDataResponse.getAid();
            if (aid != null && !aid.equals("")) {
                buf.append("AID:");
                buf.append(aid);
                buf.append(System.getProperty("line.separator"));
            }
            String pan = cardDataResponse.getMaskedPan();
            if (pan != null && !pan.equals("")) {
                buf.append("PAN:");
                buf.append(pan);
                buf.append(System.getProperty("line.separator"));
            }
            String readCardId = cardDataResponse.getReadCardId();
            if (readCardId != null && !readCardId.equals("")) {
                buf.append("readCardId:");
                buf.append(readCardId);
                buf.append(System.getProperty("line.separator"));
            }
            String primaryCardToken = cardDataResponse.getPrimaryCardToken();
            if (primaryCardToken != null && !primaryCardToken.equals("")) {
                buf.append("primaryCardToken:");
                buf.append(primaryCardToken);
                buf.append(System.getProperty("line.separator"));
            }
            String secondaryCardToken = cardDataResponse.getSecondaryCardToken();
            if (secondaryCardToken != null && !secondaryCardToken.equals("")) {
                buf.append("secondaryCardToken:");
                buf.append(secondaryCardToken);
                buf.append(System.getProperty("line.separator"));
            }
            // If every field is empty the response is an empty string, still sent with code 1902.
            responseProvider.provideResponse(buf.toString(), 1902);
        }
    }

    @Override
    public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher, StateTransition stateTransition) {
        if (!useNewCancelResponse) {
            // The current state is passed in so the cancel-request state is created with a
            // reference to it.
            stateTransition.changeStateTo(stateFactory.createCancelRequestState(this));
        }
        // The cancel request goes to the terminal whichever cancel scheme is active.
        terminal.sendRequest(request);
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        // The cancel handler is reset before the event fires and the state returns to ready, so a
        // later cancel starts from a clean handler.
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void handleResponse(CompleteResponse response, ResponseHandler responseHandler,
                               StateTransition stateTransition) {
        // A financial response is not expected while card data is pending, so event 1510 is fired
        // and the state returns to ready without reading the response.
        eventDispatcher.fireEvent(1510);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler,
                                       StateTransition stateTransition) {
        eventDispatcher.fireEvent(1510);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler,
                                     StateTransition stateTransition) {
        // Both outcomes end in ready; a refused cancel only adds event 23 and a debug line.
        if (response.isCancelApproved()) {
            stateTransition.changeStateTo(stateFactory.createReadyState());
        } else {
            eventDispatcher.fireEvent(23);
            LOG.debug("Something fishy is going on, cancel should be allowed here..");
            stateTransition.changeStateTo(stateFactory.createReadyState());
        }
    }

    /**
     * Returns true only when a request was given to this state, a transaction is in scope, its
     * service name equals "Cash" ignoring case, and it is not yet completed. Once a loyalty
     * handler marks the transaction completed, this returns false.
     */
    private boolean isCurrentTxCashService() {
        if (getPosPayRequest() == null) return false;
        Transaction transaction = getTransaction();
        if (transaction != null) {
            boolean completed = transaction.isCompleted();
            boolean isCashService = getRequest().getServiceName()
                    .equalsIgnoreCase("Cash");
            if (isCashService && !completed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike handleLoyaltyCash, this reuses the stored server request itself and its track data
     * rather than building a new request. The 3021 and 1549 IDs it throws are the ones
     * carddataReceived passes on as events.
     */
    public void handleManualLoyaltyCash(FinancialRequest request) throws
            TransactionException,
            TransactionFailedException {

        ServerRequest serverRequest = getRequest();
        if (serverRequest == null) {
            throw new TransactionFailedException(3021,
                    "Could not get server request from database");
        }
        if (serverRequest.getTrackData() == null) {
            throw new TransactionFailedException(1549,
                    "No track data is present");
        }
        Track loyaltyTrack = serverRequest.getTrackData();
        LOG.debug("Loyalty track: "+loyaltyTrack);

        // The stored track is given to the extensions handler as the loyalty card before
        // handleExtensions runs.
        cardExtensionsHandler.setLoyaltyCardTrack(loyaltyTrack);
        cardExtensionData = cardExtensionsHandler.handleExtensions(serverRequest, true);

        Transaction transaction = getTransaction();
        String serviceName = serverRequest.getServiceName();

        // Items, amounts and offline mode 1 are set on the request before it is wrapped, so the
        // AdditionalDataRequest carries them.
        setAdditionalDataItems(serverRequest, cardExtensionData);
        serverRequest.setAmounts(getAmounts(request));
        serverRequest.setOfflineMode(1);

        AdditionalDataRequest rq = new AdditionalDataRequest(serverRequest, new Date(), null);
        // The transaction is saved as approved and completed before the receipt exists, then saved
        // again in saveTransactionData with the receipt attached.
        transaction.setApproved(true);
        transaction.setCompleted(true);
        transaction.setRequest(rq);
        saveTransaction(transaction);

        AdditionalDataTransaction addTransData = new AdditionalDataTransaction();
        addTransData.setComplete(true);
        addTransData.setRequest(rq);

        // The receipt must be built before saveTransactionData so that the second save of the
        // transaction includes the customer receipt.
        buildReceipt(transaction);
        saveTransactionData(rq, addTransData, transaction);

        cardExtensionsHandler.updateCardUsage(serviceName, cardExtensionData, true);
        eventDispatcher.fireEvent(1709);

        // The request set on addTransData a few lines above is checked before the cast; a failed
        // check is reported as 3021.
        serverRequest = addTransData.getRequest();
        if (!(serverRequest instanceof AdditionalDataRequest)) {
            throw new TransactionFailedException(3021,
                    "Internal error");
        }
        sendAdditionalDataRequest((AdditionalDataRequest)addTransData.getRequest());
    }

    /**
     * The card issuer is saved for the current server request first, so it is recorded even when
     * the track check below stops the flow.
     */
    private void handleLoyaltyCash(CardDataResponse cardDataResponse, FinancialRequest request) throws TransactionException {
        LOG.debug("Handling loyaltycash");
        long serverRequestId = getRequest().getId();
        cardDataHandler.findAndSaveCardIssuer(cardDataResponse, serverRequestId);

        // Without track data only event 1549 fires and the method returns normally, so no Cancel
        // is queued, and carddataReceived still moves to ready.
        if (getRequest().getTrackData() == null) {
            eventDispatcher.fireEvent(1549);
            return;
        }
        LOG.debug("ServerRequest track: "+getRequest().getTrackData());
        cardExtensionData = cardExtensionsHandler.handleExtensions(getRequest(), true);

        // Event 4 is fired once extension handling has succeeded and before any transaction record
        // is changed.
        eventDispatcher.fireEvent(4);

        Transaction transaction = getTransaction();
        String serviceName = getRequest().getServiceName();

        // A new server request is built from the service name, the financial request and the
        // loyalty track found by extension handling, rather than the one stored on the
        // transaction.
        ServerRequest serverRequest = financialUtils.createRequest(
                serviceName,
                null,
                request,
                cardExtensionData.getLoyaltyCardTrack());

        setAdditionalDataItems(serverRequest, cardExtensionData);
        serverRequest.setAmounts(getAmounts(request));
        serverRequest.setOfflineMode(1);
        AdditionalDataRequest rq = new AdditionalDataRequest(serverRequest, new Date(), null);
        transaction.setApproved(true);
        transaction.setCompleted(true);
        transaction.setRequest(rq);
        saveTransaction(transaction);

        AdditionalDataTransaction addTransData = new AdditionalDataTransaction();
        addTransData.setComplete(true);
        addTransData.setRequest(rq);

        buildReceipt(transaction);
        saveTransactionData(rq, addTransData, transaction);

        cardExtensionsHandler.updateCardUsage(serviceName, cardExtensionData, true);

        eventDispatcher.fireEvent(1709);

        sendAdditionalDataRequest((AdditionalDataRequest)addTransData.getRequest());
    }

    /**
     * Builds a new object each call from the stored request's track with a LOYALTY type
     * definition; the cardExtensionData field is not touched.
     */
    public CardExtensionData getCardExtensionData() {
        CardExtensionData cardExtensionData = new CardExtensionData();
        cardExtensionData.setLoyaltyCardTrack(getRequest().getTrackData());
        cardExtensionData.setLoyaltyCardTypeDefinition(new TypeDefinition(CardType.LOYALTY));
        return cardExtensionData;
    }

    /**
     * Built from the financial request given to the constructor, using the version the
     * additionalDataVersion reports as supported.
     */
    public AdditionalData getAdditionalData() {
        AdditionalData data = new AdditionalData(additionalDataVersion.getSupportedVersion());
        data.setBonusCardPan(request.getLoyaltyPan());
        data.setTerminalRef(request.getPosRef());
        data.setCardTypeCode("%MPU");
        return data;
    }

    /**
     * Both receipts are cleared first; only the customer receipt is set again, so the merchant
     * receipt stays null. Receipt type 10 goes to the receipt utilities and 2 to the builder.
     */
    private void buildReceipt(Transaction transaction) {
        transaction.setCustomerReceipt(null);
        transaction.setMerchantReceipt(null);
        int receiptType = 10;
        ReceiptVo receiptVo = receiptUtils.createReceiptVo(receiptType, transaction, 0);

        // Requires cardExtensionData and its loyalty track to be set, which the calling handlers
        // do before calling this.
        receiptVo.setLoyaltyCardNo(cardExtensionData.getLoyaltyCardTrack().getPan());
        // The cash amount is stored as its string form, so a value of 500 becomes "500".
        receiptVo.setLoyaltyCashAmount("" + request.getCashAmount().getValue());
        ReceiptText receiptText = receiptBuilder.buildReceipt(transaction, receiptVo, 2);
        transaction.setCustomerReceipt(receiptText.getCustomerReceipt());
    }

    private void sendAdditionalDataRequest(AdditionalDataRequest additionalDataRequest) {
        // If the server is offline it is prepared before sending.
        if (!serverAccess.isOnline()) {
            serverAccess.prepare();
        }
        try {
            // The attempt counter is raised before sending, so the first send goes out with a
            // count of one more than the stored value, for example 0 becomes 1.
            additionalDataRequest.setOfflineAttempts(additionalDataRequest.getOfflineAttempts()+1);
            AdditionalDataResponse response = serverAccess.sendAdditionalData(additionalDataRequest, getMerchantId());
            if (response != null) {
                LOG.debug("Response received from server after sending addidtional data. "
                        + "\nResponseCode: " + response.getResponseCode()
                        + "\nResponseText: " + response.getResponseText()
                        + "\nStatusCode: " + response.getStatusCode()
                        + "\nStatusText: " + response.getStatusText());

                // Codes "25" and "-1" are only logged; every path after a response ends the same
                // way and nothing is raised to the caller.
                if (response.getResponseCode() != null) {
                    if (response.getResponseCode().equals("25")) {
                        LOG.debug("AdditionalData could not be matched with a financial transaction on TxServer");
                        return;
                    } else if (response.getResponseCode().equals("-1")) {
                        LOG.debug("An error occured on TxServer");
                        return;
                    }
                }
            } else {
                LOG.warn("Response received as null from server after sending AdditionalData");
            }
        } catch (TransactionException | CommunicationException e) {
            LOG.warn("Failed to send AdditionalData", e);
            try {
                // On a send failure the request is saved again so the raised attempt count is
                // stored; a save failure is only logged.
                dataStore.save(additionalDataRequest);
            } catch (DataAccessException dae) {
                LOG.warn("Failed to update request",dae);
            }
        }
    }

    private void saveTransactionData(AdditionalDataRequest rq,
                                     AdditionalDataTransaction addTransData,
                                     Transaction transaction)
            throws TransactionFailedException {
        // Saves in the order request, additional-data transaction, transaction; any data access
        // failure becomes a TransactionFailedException that reaches carddataReceived.
        try {
            LOG.debug("Updating request with additional data parameters: " + rq);
            dataStore.save(rq);
            dataStore.save(addTransData);
            dataStore.save(transaction);
        } catch (DataAccessException e) {
            throw new TransactionFailedException("Failed to save additional data request", e);
        }
    }

    private void saveTransaction(Transaction transaction) throws TransactionFailedException {
        try {
            dataStore.save(transaction);
            LOG.debug("Tx successfully stored in DB and given ID: "+transaction.getId());
        } catch (DataAccessException e) {
            throw new TransactionFailedException("Failed to create/delete transaction", e);
        }
    }

    /**
     * The offline additional data bytes are Base64 encoded and stored as the single item
     * "POSPAY_BITMAP", replacing the request's item set. Null or empty bytes leave the items as
     * they were, and an encoding failure is only logged.
     */
    private void setAdditionalDataItems(ServerRequest serverRequest, CardExtensionData data) throws TransactionException {
        try {
            byte[] b = cardExtensionsHandler.buildOfflineAdditionalData(serverRequest,data);
            if (b != null && b.length > 0) {
                HashSet<AdditionalDataItem> items = new HashSet<>();
                items.add(new AdditionalDataItem("POSPAY_BITMAP",
                        new String(BaseEncoding.base64().encode(b).getBytes("UTF-8"))));
                serverRequest.setAdditionalDataItems(items);
            }
        } catch (UnsupportedEncodingException e) {
            LOG.warn("Unable to add additional data", e);
        }
    }

    /**
     * Reads the request field, not the parameter. For an amount of 1000 and a cash amount of 500
     * the set holds (1000, 0) and (500, 6).
     */
    private Set<Amount> getAmounts(FinancialRequest financialRequest) {
        HashSet<Amount> amounts = new HashSet<>(2);
        amounts.add(new Amount(request.getAmount().getValue(),
                0));
        amounts.add(new Amount(request.getCashAmount().getValue(),
                6));
        return amounts;
    }

    /**
     * Returns 0 if the merchant cannot be read, and that value is then sent with the additional
     * data.
     */
    private int getMerchantId() {
        int merchantId = 0;
        try {
            merchantId = dataStore.getMerchant().getMerchantId();
        } catch (DataAccessException e) {
            LOG.error("Could not get merchant from database", e);
        }
        return merchantId;
    }

    /**
     * Looks up the transaction in scope "myntsdi" on every call and returns null if the data store
     * fails.
     */
    private Transaction getTransaction() {
        Transaction transaction = null;
        try {
            transaction = dataStore.getTransactionInScope(
                    "myntsdi");
        } catch (DataAccessException e) {
            LOG.error("Could not get transaction from database", e);
        }
        return transaction;
    }

    /**
     * Each call queries the data store again through getTransaction, so repeated calls in the
     * handlers each read the stored transaction.
     */
    private ServerRequest getRequest() {
        return getTransaction().getRequest();
    }

    /**
     * Returns the request given to the constructor; isCurrentTxCashService treats null as "not a
     * cash transaction".
     */
    public FinancialRequest getPosPayRequest(){
        return request;
    }
}
