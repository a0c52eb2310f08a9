/*
 * Waits while the terminal asks the POS for an authorisation code, and keeps the state to resume
 * once the code is supplied. authCodeReturned switches back to that state, records voice
 * authorisation on the transaction in scope, and sends the code to the terminal either TLV-wrapped
 * or as raw bytes, depending on strictTLVEncoding. A complete response that arrives meanwhile goes
 * to a new wait-for-response state through the state processing queue. Cancels are sent straight
 * to the terminal, with an intermediate cancel-request state only when the old cancel response
 * style is in use.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.api.AuthorizationMethod;
import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.AdditionalTransactionData;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.state.RequestState;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleCompleteResponse;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.TerminalRequestResponse;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

import java.io.IOException;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A state for when the terminal is requesting an authorisation code
 *
 */
public class CallingForAuthCodeState extends NullState {

    private static final Logger LOG = LoggerFactory.getLogger(CallingForAuthCodeState.class);

    /**
     * State that was active before the terminal asked for the code; authCodeReturned restores it
     * before doing anything else.
     */
    private RequestState returnState;
    private StateFactory stateFactory;
    private MyntTerminal terminal;
    private DataStore dataStore;
    private StateProcessingQueue stateProcessingQueue;
    private EventDispatcher eventDispatcher;
    private boolean strictTLVEncoding;
    private CardExtensionData cardExtensionData;
    /**
     * When false, cancel installs a cancel-request state that wraps this one; when true, this
     * state's handleCancelResponse deals with the reply.
     */
    private boolean useNewCancelResponse;
    private TerminalCancelHandler terminalCancelHandler;

    public CallingForAuthCodeState(StateFactory stateFactory, MyntTerminal terminal, RequestState returnState,
            StateProcessingQueue stateProcessingQueue, DataStore dataStore, EventDispatcher eventDispatcher,
            boolean strictTLVEncoding, CardExtensionData cardExtensionData, boolean useNewCancelResponse,
            TerminalCancelHandler terminalCancelHandler) {
        this.returnState = returnState;
        this.stateFactory = stateFactory;
        this.stateProcessingQueue = stateProcessingQueue;
        this.terminal = terminal;
        this.dataStore = dataStore;
        this.eventDispatcher = eventDispatcher;
        this.cardExtensionData = cardExtensionData;
        this.strictTLVEncoding = strictTLVEncoding;
        this.useNewCancelResponse = useNewCancelResponse;
        this.terminalCancelHandler = terminalCancelHandler;
        setState(RequestService.State.CALL_FOR_AUTH_CODE);
    }

    @Override
    public void cancel(OutgoingRequest command, EventDispatcher eventDispatcher, StateTransition stateTransition) {
        // The state switch comes before the send, so the cancel-request state is in place when the
        // terminal answers; the command itself is sent in both modes.
        if (!useNewCancelResponse) {
            stateTransition.changeStateTo(stateFactory.createCancelRequestState(this));
        }
        terminal.sendRequest(command);

    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException e) {
        // Clears the cancel handler before reporting event 1561 and falling back to the ready
        // state.
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    /**
     * Handle complete response from terminal. Get ready to handle the response
     * in WaitForResponseState. Put the response on the StateProcessingQueue to
     * be processed later, and move on to waiting for response state.
     * 
     * @param response
     * @param responseHandler
     * @param stateTransition
     */
    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        // The wait state is installed before the response is queued, which keeps the interface
        // rule of changing state first; the card extension data given at construction carries
        // over.
        stateTransition.changeStateTo(stateFactory.createWaitForResponseState(cardExtensionData));
        stateProcessingQueue.putProcessQueueAction(new HandleCompleteResponse(response));
    }

    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        if (response.isCancelApproved()) {
            // An approved cancel waits for the final response with no card extension data. A
            // rejected one fires 23 and stays in this state, still waiting for the code.
            stateTransition.changeStateTo(stateFactory.createWaitForResponseState(null));
        }
        else {
            eventDispatcher.fireEvent(23);
        }
    }

    @Override
    public void authCodeReturned(String authCode, StateTransition stateTransition) {
        // Switching back before the code is sent means the terminal's next messages reach the
        // resumed state.
        stateTransition.changeStateTo(returnState);
        try {
            // A missing transaction or additional-data record is created fresh before VOICE_AUTH
            // is set. A DataAccessException is only logged, and the code is still sent.
            Transaction transaction = dataStore.getTransactionInScope("myntsdi");
            if (transaction == null) {
                transaction = new Transaction();
            }
            AdditionalTransactionData atd = transaction.getAdditionalTransactionData();
            if (atd == null) {
                atd = new AdditionalTransactionData();
            }
            atd.setAuthorisationMethod(AuthorizationMethod.VOICE_AUTH.toString());
            transaction.setAdditionalTransactionData(atd);
            dataStore.save(transaction);
        } catch (DataAccessException e1) {
            LOG.error("Unable to set authorisation method");
        }
        TerminalRequestResponse terminalRequestResponse;

        // Strict mode packs the code as a single AUTHORIZATION_CODE TLV and tags it with the
        // auth-code response command; otherwise the bare bytes are sent. getBytes uses the
        // platform default charset, and a null authCode throws here.
        if (strictTLVEncoding) {
            TLVList tlv = new TLVList();
            tlv.append(TLVTag.AUTHORIZATION_CODE.getId(), authCode.getBytes());
            byte[] voiceAuthResponse = tlv.pack();
            terminalRequestResponse = new TerminalRequestResponse(voiceAuthResponse, ManisonConstants.MANCMD_AUTH_CODE_RESPONSE);
        } else {
            byte[] voiceAuthResponse = authCode.getBytes();
            terminalRequestResponse = new TerminalRequestResponse(voiceAuthResponse);
        }
        terminal.sendResponse(terminalRequestResponse);
        eventDispatcher.fireEvent(118);
    }

}
