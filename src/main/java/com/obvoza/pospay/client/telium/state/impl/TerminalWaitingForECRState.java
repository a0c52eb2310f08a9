/*
 * Handles the point where the terminal waits for the ECR to either supply additional data or let
 * the transaction continue. addAdditionalData checks the in-scope transaction's card issuer and
 * amount limits and queues a Cancel if any check fails. Otherwise it switches to
 * AdditionalDataAddedState and sends the data, falling back to a CancelRequest and an AbortState
 * if sending throws. moveAlong and a rejected cancel both go through createContinueRequest, which
 * moves to WaitForResponseState and sends a ContinueRequest. Cancels behave differently depending
 * on useNewCancelResponse, and ending service resets the cancel handler and returns to ReadyState.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.exceptions.CardIssuerNotFoundException;
import com.obvoza.pospay.client.data.model.CardIssuer;
import com.obvoza.pospay.client.data.model.CardService;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.additionaldata.AddAdditionalDataHandler;
import com.obvoza.pospay.client.telium.request.CancelRequest;
import com.obvoza.pospay.client.telium.request.ContinueRequest;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.util.APIConfigHelper;
import com.pos.client.api.config.ServiceType;

import java.io.IOException;

import no.pospay.common.additionaldata.AdditionalData;
import no.pospay.common.additionaldata.exceptions.AdditionalDataException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is to wait for the response from the terminal. Waits for continue request from terminal. Asks the terminal to continue.
 */
public class TerminalWaitingForECRState extends NullState {

    private static final Logger LOG = LoggerFactory.getLogger(TerminalWaitingForECRState.class);

    private StateFactory stateFactory;
    private MyntTerminal terminal;
    private AddAdditionalDataHandler addAdditionalDataHandler;
    private DataStore dataStore;
    private StateProcessingQueue stateProcessingQueue;
    private APIConfigHelper apiConfigHelper;
    private final EventDispatcher eventDispatcher;
    private CardExtensionData cardExtensionData;
    /**
     * Set only by createContinueRequest and read only in handleCancelResponse, so a rejected
     * cancel never sends a second ContinueRequest from this instance; moveAlong does not check it.
     */
    private boolean isContinueRequestSent = false;
    private boolean useNewCancelResponse;
    private TerminalCancelHandler terminalCancelHandler;

    TerminalWaitingForECRState(StateFactory stateFactory, MyntTerminal terminal,
                               AddAdditionalDataHandler addAdditionalDataHandler,
                               DataStore dataStore,
                               StateProcessingQueue stateProcessingQueue,
                               APIConfigHelper apiConfigHelper,
                               EventDispatcher eventDispatcher,
                               CardExtensionData cardExtensionData,
                               boolean useNewCancelResponse,
                               TerminalCancelHandler terminalCancelHandler) {
        this.stateFactory = stateFactory;
        this.terminal = terminal;
        this.addAdditionalDataHandler = addAdditionalDataHandler;
        this.dataStore = dataStore;
        this.stateProcessingQueue = stateProcessingQueue;
        this.apiConfigHelper = apiConfigHelper;
        this.eventDispatcher = eventDispatcher;
        this.cardExtensionData = cardExtensionData;
        this.useNewCancelResponse = useNewCancelResponse;
        this.terminalCancelHandler = terminalCancelHandler;
        setState(RequestService.State.TERMINAL_WAITING_FOR_ECR);
    }

    @Override
    public void terminalDialogInputReceived(String input, StateTransition stateTransition) {
        super.terminalDialogInputReceived(input, stateTransition);
    }

    @Override
    public void carddataReceived(CardDataResponse cardDataResponse, StateTransition stateTransition) {
        super.carddataReceived(cardDataResponse, stateTransition);
    }

    @Override
    public void moveAlong(StateTransition stateTransition, AdditionalData additionalData, CardExtensionData cardExtensionData) {
        // The additionalData and cardExtensionData arguments are ignored; the continue path uses
        // the cardExtensionData this state was created with.
        createContinueRequest(stateTransition);
    }

    @Override
    public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher, StateTransition stateTransition) {
    	// With the old cancel response the state first becomes a CancelRequestState wrapping this
    	// one, while with the new one this state stays current. In both cases the given request is
    	// then sent unchanged.
    	if(!useNewCancelResponse) {
	        stateTransition.changeStateTo(stateFactory.createCancelRequestState(this));
    	}
        terminal.sendRequest(request);
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        // The cancel handler is reset before event 1561 fires and the machine returns to
        // ReadyState.
        terminalCancelHandler.reset();

        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void addAdditionalData(StateTransition stateTransition, int multiMerchantId, boolean isOnline, AdditionalData additionalData, String cardExpDate) {
        ServerRequest serverRequest = null;
        try {
            // The transaction stored under the scope key myntsdi supplies the request to check.
            // Any exception from here to the end of the try, including the RuntimeException from
            // getAmountLimit, lands in the catch below.
            serverRequest = dataStore.getTransactionInScope("myntsdi").getRequest();
            validateCardIssuer(serverRequest);
            validateAmounts(serverRequest);
        } catch (Exception e) {
            // Only a rejection carries an event id to report, 1539 or 1540 from the amount checks;
            // a missing issuer or card service is only logged.
            if (e instanceof TransactionRejectedException) {
                eventDispatcher.fireEvent(((TransactionException) e).getEventId());
            }
            LOG.info(e.getMessage() + ", cancelling transaction.");
            // The cancel is queued rather than sent, the state is left unchanged, and no
            // additional data goes out.
            this.stateProcessingQueue.putProcessQueueAction(new Cancel());
            return;
        }
        // The state switches before the data goes out. If sending throws AdditionalDataException,
        // a CancelRequest goes straight to the terminal and an AbortState wrapping this one
        // replaces the state just set.
        stateTransition.changeStateTo(stateFactory.createAdditionalDataAddedState(cardExtensionData));
        try {
            addAdditionalDataHandler.createAndSendAdditionalData(multiMerchantId, additionalData, cardExpDate);
        } catch (AdditionalDataException e) {
            LOG.error("Additional data could not be sent, cancelling transaction. ", e);
            terminal.sendRequest(new CancelRequest());
            stateTransition.changeStateTo(stateFactory.createAbortState(this));
        }
    }

    @Override
    public void forceSignatureVerificationReturned(boolean verifyOk, StateTransition stateTransition) {
        // Only logs: there is no transition, and verifyOk is not consulted.
        LOG.debug("Force signature dialog closed, transaction proceeds as normal.");
    }

    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        // An approved cancel moves to WaitForResponseState without card extension data. A rejected
        // one fires event 23 and, unless a continue was already sent, continues the transaction
        // instead.
        if (response.isCancelApproved()) {
            stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        } else {
            eventDispatcher.fireEvent(23);
            if (!isContinueRequestSent) {
                createContinueRequest(stateTransition);
            }
        }
    }

    // Begin AdditionalData success flow

    private void validateCardIssuer(ServerRequest serverRequest) throws CardIssuerNotFoundException {
        // Passes only when the request has track data with a card issuer; otherwise the thrown
        // exception makes addAdditionalData cancel.
        Track trackData = serverRequest.getTrackData();
        if (trackData != null && trackData.getCardIssuer() != null) {
            return;
        }
        throw new CardIssuerNotFoundException("CardIssuer not found");
    }

    /**
     * Purchase checks amount type 0 against the Purchase limit, and Return checks type 0 against
     * the Return limit. PurchaseWithCashBack checks type 0 against the Purchase limit and type 1
     * against its own limit. Any other service name is not checked, and a null name throws
     * NullPointerException, which addAdditionalData also turns into a cancel.
     */
    private void validateAmounts(ServerRequest serverRequest) throws TransactionRejectedException {
        String serviceName = serverRequest.getServiceName();

        if (serviceName.equals("Purchase")) {
            validateTotalAmount(serverRequest,serviceName);
        }
        if (serviceName.equals("PurchaseWithCashBack")) {
            validateTotalAmount(serverRequest, "Purchase");
            validateCashBackAmount(serverRequest);
        }
        if (serviceName.equals("Return")) {
            validateTotalAmount(serverRequest,serviceName);
        }
    }

    private void validateTotalAmount(ServerRequest serverRequest, String serviceName) throws TransactionRejectedException {
        if (!isAmountValid(serverRequest, serviceName, 0)) {
            throw new TransactionRejectedException(1539, "Amount exceeds issuer limit");
        }
    }

    private void validateCashBackAmount(ServerRequest serverRequest) throws TransactionRejectedException {
        if (!isAmountValid(serverRequest, "PurchaseWithCashBack", 1)) {
            throw new TransactionRejectedException(1540, "Cashback amount exceeds issuer limit");
        }
    }

    private boolean isAmountValid(ServerRequest serverRequest, String serviceName, int amountType) throws TransactionRejectedException {
        // Relies on validateCardIssuer having run first, since the card issuer is dereferenced
        // here without a null check.
        CardIssuer cardIssuer = serverRequest.getTrackData().getCardIssuer();
        int amountLimit = getAmountLimit(cardIssuer, serviceName);
        int amount = serverRequest.getAmountByType(serverRequest.getAmounts(), amountType);
        LOG.debug(serviceName + ", amount type " + amountType + ", amount " + amount + ", amount limit " + amountLimit);
        // The limit is inclusive, so an amount equal to it passes.
        return amount <= amountLimit;
    }

    private int getAmountLimit(CardIssuer issuer, String serviceName) {
        // The service type is looked up by its long description, and the issuer's service by that
        // type's short description.
        ServiceType serviceType = apiConfigHelper.getServiceTypeByDescrL(serviceName);
        CardService cardService = issuer.getService(serviceType.getServiceTypeDescrS());
        if (cardService == null) {
            LOG.warn("CardService not found for service type: " + serviceType.getServiceTypeDescrS());
            throw new RuntimeException("CardService not found for service type: " + serviceType.getServiceTypeDescrS());
        }
        // The configured maximum is scaled by 100 before the comparison. For example, a maxAmount
        // of 500 gives a limit of 50000, so an amount of 50000 passes and 50001 is rejected.
        return cardService.getMaxAmount() * 100;
    }

    // End AdditionalData success flow

    private void createContinueRequest(StateTransition stateTransition) {
        // The state change comes before the event and the send, so the WaitForResponseState is
        // already current when the ContinueRequest goes out; the flag is set last.
        stateTransition.changeStateTo(stateFactory.createWaitForResponseState(cardExtensionData));
        eventDispatcher.fireEvent(118);
        terminal.sendRequest(new ContinueRequest());
        isContinueRequestSent = true;
    }
}
