/*
 * Handles the card-extensions step of a terminal transaction. While in this step, tracks built
 * from card data responses are collected into the card extensions handler, and terminal dialog
 * input is collected into the additional data collector. On moveAlong it takes one of two paths:
 * it switches to waiting for the ECR and queues an AddAdditionalData action, or it sends a
 * ContinueRequest and moves to the request-sent state. moveAlong and handleCancelResponse share
 * cancelLock, so a moveAlong that arrives while a cancel is pending blocks until the cancel reply
 * wakes it. When a VerificationFactory is supplied, this state also drives the forced-signature
 * (pin bypass) dialog.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.cardextensions.CardExtensionsHandler;
import com.obvoza.pospay.client.cardextensions.util.AdditionalDataCollector;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.core.dialog.generic.impl.VerificationFactory;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.carddata.CardDataHandler;
import com.obvoza.pospay.client.telium.request.ContinueRequest;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.request.PinBypassRequest;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.exceptions.StateException;
import com.obvoza.pospay.client.telium.stateprocessing.queue.AddAdditionalData;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleCompleteResponse;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import no.pospay.common.additionaldata.AdditionalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardExtensionsState extends NullState {
    private static final Logger LOG = LoggerFactory.getLogger(CardExtensionsState.class);

    private StateFactory stateFactory;
    private CardDataHandler cardDataHandler;
    private CardExtensionsHandler cardExtensionsHandler;
    private DataStore dataStore;
    private MyntTerminal terminal;
    private StateProcessingQueue stateProcessingQueue;
    private AdditionalDataCollector additionalDataCollector;
    private EventDispatcher eventDispatcher;
    private TerminalCancelHandler terminalCancelHandler;

    /**
     * Expiry date passed on unchanged to AddAdditionalData on the ECR-waiting branch of
     * continueTransaction.
     */
    private String expireDate;
    private boolean waitingForCancelResponse = false, isCancelled = false;
    /**
     * Monitor shared by cancelResponseLock, which waits on it, and handleCancelResponse, which
     * notifies it once a cancel reply arrives.
     */
    private Object cancelLock = new Object();
    /**
     * Optional; when null, readyToStartPinBypassDialog and closePinBypassDialog fall back to the
     * NullState versions, which throw UnsupportedStateOperationException.
     */
    private VerificationFactory verificationFactory = null;

    /**
     * Selects the cancel flow: false switches to CancelRequestState before the cancel request is
     * sent, true leaves the reply to this state's handleCancelResponse.
     */
    private boolean useNewCancelResponse;

    /**
     * Package-private shortcut that leaves verificationFactory null, so the pin bypass dialog
     * calls fall back to NullState.
     */
    CardExtensionsState(StateFactory stateFactory, MyntTerminal terminal, DataStore dataStore,
                        StateProcessingQueue stateProcessingQueue, CardDataHandler cardDataHandler,
                        CardExtensionsHandler cardExtensionsHandler, AdditionalDataCollector additionalDataCollector,
                        String expireDate, EventDispatcher eventDispatcher, TerminalCancelHandler terminalCancelHandler,
                        boolean useNewCancelResponse) {
        this(stateFactory, terminal, dataStore, stateProcessingQueue, cardDataHandler,
                cardExtensionsHandler, additionalDataCollector, expireDate, eventDispatcher,
                terminalCancelHandler, useNewCancelResponse, null);
    }

    public CardExtensionsState(StateFactory stateFactory, MyntTerminal terminal, DataStore dataStore,
                        StateProcessingQueue stateProcessingQueue, CardDataHandler cardDataHandler,
                        CardExtensionsHandler cardExtensionsHandler, AdditionalDataCollector additionalDataCollector,
                        String expireDate, EventDispatcher eventDispatcher, TerminalCancelHandler terminalCancelHandler,
                        boolean useNewCancelResponse, VerificationFactory verificationFactory) {
        this.stateFactory = stateFactory;
        this.terminal = terminal;
        this.dataStore = dataStore;
        this.stateProcessingQueue = stateProcessingQueue;
        this.cardDataHandler = cardDataHandler;
        this.cardExtensionsHandler = cardExtensionsHandler;
        this.additionalDataCollector = additionalDataCollector;
        this.expireDate = expireDate;
        this.eventDispatcher = eventDispatcher;
        this.terminalCancelHandler = terminalCancelHandler;
        this.useNewCancelResponse = useNewCancelResponse;

        // Sets the state reported by getState; without it every NullState fallback would throw
        // IllegalStateException instead of naming CARD_EXTENSIONS.
        setState(RequestService.State.CARD_EXTENSIONS);
        this.verificationFactory = verificationFactory;
    }

    /**
     * Generates a track from the card data response and adds it to the card extensions handler.
     * @param cardDataResponse
     * @param stateTransition
     */
    @Override
    public void carddataReceived(CardDataResponse cardDataResponse, StateTransition stateTransition) {
        LOG.debug("Recieved " + cardDataResponse.toString());
        // No state change happens here, so each card data response received in this state adds
        // another track to the handler.
        Track generatedTrack = cardDataHandler.generateTrack(cardDataResponse);
        cardExtensionsHandler.addTrack(generatedTrack);
    }

    @Override
    public void terminalDialogInputReceived(String input, StateTransition stateTransition) {
        LOG.debug("Adding terminal dialog input " + input);
        additionalDataCollector.addTerminalDialogInput(input);
    }

    @Override
    public void moveAlong(StateTransition stateTransition, AdditionalData additionalData, CardExtensionData cardExtensionData) {
        // Checked before taking the lock, so the path without a pending cancel never synchronizes
        // on cancelLock.
        if (terminalCancelHandler.isWaitingForResponse()) {
            cancelResponseLock(); // If cancel is waiting for a response we need to wait here as well.
        }

        // Read after any wait, so a cancel that completed meanwhile stops the continue; in that
        // case nothing is sent and this method changes no state.
        if (!terminalCancelHandler.isCancelled()) {
            LOG.debug("moving along");
            continueTransaction(stateTransition, additionalData, cardExtensionData);
        }
    }

    @Override
    public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher,
                       StateTransition stateTransition) {
        // With the old cancel flow, the change to CancelRequestState happens before sending, so
        // the reply is handled by that state. This state is passed along so a rejected cancel
        // returns here.
        if (!useNewCancelResponse) {
            stateTransition.changeStateTo(stateFactory.createCancelRequestState(this));
        }

        // Sent in both flows; with the new flow this state stays current, so handleCancelResponse
        // below processes the reply.
        terminal.sendRequest(request);
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        // Resets the cancel handler, fires event 1561 and returns to the ready state; the
        // IOException is not used here.
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler,
                                       StateTransition stateTransition) {
        // The state moves to waiting for a response before the action is queued, so the queued
        // HandleCompleteResponse runs against that new state rather than this one.
        stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        stateProcessingQueue.putProcessQueueAction(new HandleCompleteResponse(response));
    }

    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler,
                                     StateTransition stateTransition) {
        // An approved cancel hands over to waiting for the final response; a rejected cancel fires
        // event 23 and leaves this state current, so a later moveAlong can still continue.
        if (response.isCancelApproved()) {
            stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        } else {
            eventDispatcher.fireEvent(23);
        }
        // Notifies in both branches, because a blocked moveAlong must recheck the cancel handler
        // whatever the outcome; notify wakes only one waiting thread.
        synchronized (cancelLock) {
            cancelLock.notify(); // Wake up a thread waiting in cancelResponseLock
        }
    }

    @Override
    public void waitForECR(StateTransition stateTransition) {
        // Nothing to do in this state
    }

    /**
     * Falls back to 0 when the merchant cannot be read, so the next state receives merchant id 0
     * rather than an exception.
     */
    private int getMerchantId() {
        int merchantId = 0;
        try {
            merchantId = dataStore.getMerchant().getMerchantId();
        } catch (DataAccessException e) {
            LOG.error("Could not get merchantID from database");
        }
        return merchantId;
    }

    private void continueTransaction(StateTransition stateTransition, AdditionalData additionalData,
                                     CardExtensionData cardExtensionData) {
        // A card type code equal to "%MPU", in any letter case, takes the ECR branch, while a null
        // code takes the ContinueRequest branch; the null check comes first so equalsIgnoreCase is
        // never called on null.
        if (additionalData.getCardTypeCode() != null && additionalData.getCardTypeCode().equalsIgnoreCase("%MPU")) {
            // On this branch nothing is sent to the terminal; the state changes first, and the
            // AddAdditionalData action is queued afterwards with isOnline false.
            stateTransition.changeStateTo(stateFactory.createTerminalWaitingForECRState(cardExtensionData));
            stateProcessingQueue.putProcessQueueAction(
                    new AddAdditionalData(getMerchantId(), false, additionalData, expireDate)
            );
        } else {
            // The ContinueRequest goes out before the switch to the request-sent state, which
            // carries the merchant id, additional data and card extension data onward.
            terminal.sendRequest(new ContinueRequest());
            stateTransition.changeStateTo(
                    stateFactory.createRequestSentState(getMerchantId(), additionalData, cardExtensionData)
            );
        }
    }
    
    private void cancelResponseLock() {
        synchronized (cancelLock) {
            // Loops rather than waiting once, so a spurious wakeup, or a notify while the cancel
            // is still pending, puts the thread back to sleep until the handler stops waiting.
            while (terminalCancelHandler.isWaitingForResponse()) {
                try {
                    cancelLock.wait(); // Wait for notify
                } catch (InterruptedException e) {
                    LOG.error("Cancel lock interupted: {}", e.getMessage());
                }
            }
        }
    }

    @Override
    public void readyToStartPinBypassDialog(boolean pinBypassEnabled) {
        // Without a VerificationFactory the NullState version runs and throws
        // UnsupportedStateOperationException.
        if (verificationFactory == null) {
            super.readyToStartPinBypassDialog(pinBypassEnabled);
        } else if (pinBypassEnabled) {
            // The dialog opens only when pin bypass is enabled and the card data handler allows
            // signature verification for the current server request id; otherwise nothing happens,
            // and a StateException from getServerRequestId propagates out.
            if (cardDataHandler.isSignaturVerificationAllowedForCard(getServerRequestId())) {
                try {
                    verificationFactory.executeAsynchForceSignatureHandler();
                } catch (InterruptedException | ExecutionException e) {
                    LOG.error("Could not open Pin bypass dialog" + e.getMessage());
                }
            }
        }
    }

    @Override
    public void closePinBypassDialog(StateTransition stateTransition) {
        if (verificationFactory == null) {
            super.closePinBypassDialog(stateTransition);
        }
        else {
            // Event 4003 fires only when cancelForceSignatureHandler returns true.
            if (verificationFactory.cancelForceSignatureHandler()) {
                eventDispatcher.fireEvent(4003);
            }
        }
    }

    @Override
    public void forceSignatureVerificationReturned(boolean verifyOk, StateTransition stateTransition) {
        // Does not depend on verificationFactory; true fires event 27 and sends a PinBypassRequest
        // without changing state, while false changes nothing.
        if (verifyOk) {
            LOG.info("Cashier forced pin bypass");
            eventDispatcher.fireEvent(27);
            terminal.sendRequest(new PinBypassRequest());
        } else {
            LOG.info("Cashier cancelled the force signature dialog, transaction proceeds as normal.");
        }
    }

    private long getServerRequestId() {
        try {
            // Reads the request of the transaction in the "myntsdi" scope; a DataAccessException
            // is wrapped in StateException, which must be unchecked since the method declares no
            // throws clause.
            return dataStore.getTransactionInScope("myntsdi").getRequest().getId();
        } catch (DataAccessException e) {
            throw new StateException("Failed getting serverRequest", e);
        }
    }
}
