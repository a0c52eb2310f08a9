/*
 * Keeps the terminal link's idle state: each outgoing request moves the shared StateTransition to
 * the state the StateFactory builds for it and then goes to the terminal. Unexpected callbacks
 * while idle (card data, an auth-code call, a ping result) send a CancelRequest and switch to the
 * cancel-from-ready state. A properties response sets the online flag and the terminal
 * capabilities. Those values steer later card-extension transactions and which cancel handling the
 * factory uses for states it creates afterwards.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.commons.additionaldata.AdditionalDataVersion;
import com.obvoza.pospay.client.commons.terminal.CancelStatus;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.datadump.TerminalDataDumpWriter;
import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.request.CancelRequest;
import com.obvoza.pospay.client.telium.request.DataDumpRequest;
import com.obvoza.pospay.client.telium.request.GetPropertiesRequest;
import com.obvoza.pospay.client.telium.request.ManimanCommand;
import com.obvoza.pospay.client.telium.request.OpenPEDRequest;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.request.PingServerRequest;
import com.obvoza.pospay.client.telium.request.TransactionCommand;
import com.obvoza.pospay.client.telium.request.Validatable;
import com.obvoza.pospay.client.telium.request.impl.TerminalPropertiesHandler;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.PropertiesResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.response.impl.DelegatingResponseHandler;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.telium.tlv.TLVException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built with the no-argument constructor, every collaborator stays null and cardExtensionsEnabled
 * is false, so only the state label is set and any handler that reaches a collaborator throws
 * NullPointerException.
 */
class ReadyState extends NullState {
    private static final Logger LOG = LoggerFactory.getLogger(ReadyState.class);
    private StateFactory stateFactory;
    private MyntTerminal terminal;
    private EventDispatcher eventDispatcher;
    private DelegatingResponseHandler delegatingResponseHandler;
    private TerminalDataDumpWriter terminalDataDumpWriter;
    private TerminalPropertiesHandler terminalPropertiesHandler;
    private TerminalCancelHandler terminalCancelHandler;
    private DataStore dataStore;
    private AdditionalDataVersion additionalDataVersion;
    private boolean cardExtensionsEnabled;
    /**
     * Starts false and is set only in propertiesReceived, so until a properties response reaches
     * this instance, card-extension transactions skip the ping and send the command straight to
     * the terminal.
     */
    private boolean terminalIsOnline;
    private String autoInstallerPath;

    public ReadyState() {
        setState(RequestService.State.READY);
    }

    public ReadyState(StateFactory stateFactory,
                      MyntTerminal terminal,
                      EventDispatcher eventDispatcher,
                      DelegatingResponseHandler delegatingResponseHandler,
                      TerminalDataDumpWriter terminalDataDumpWriter,
                      boolean cardExtensionsEnabled,
                      DataStore dataStore,
                      TerminalPropertiesHandler terminalPropertiesHandler,
                      TerminalCancelHandler terminalCancelHandler,
                      String autoInstallerPath,
                      AdditionalDataVersion additionalDataVersion) {
        this.stateFactory = stateFactory;
        this.terminal = terminal;
        this.eventDispatcher = eventDispatcher;
        this.delegatingResponseHandler = delegatingResponseHandler;
        this.terminalDataDumpWriter = terminalDataDumpWriter;
        this.cardExtensionsEnabled = cardExtensionsEnabled;
        this.dataStore = dataStore;
        this.terminalPropertiesHandler = terminalPropertiesHandler;
        this.terminalCancelHandler = terminalCancelHandler;
        this.autoInstallerPath = autoInstallerPath;
        this.additionalDataVersion = additionalDataVersion;
        setState(RequestService.State.READY);

        // Building this state through this constructor therefore changes the terminal too, not
        // just this object.
        terminal.transactionDone();
    }

    @Override
    public void sendRequest(TransactionCommand transactionCommand, StateTransition stateTransition) {
        // Ensure valid TLV can be created from request object
        // If data entered is invalid this will result in exception being thrown
        Validatable validatableRequest = (Validatable) transactionCommand;
        if (!validatableRequest.isValid()) {
            // The same 3021 event is used by the file-opening failures in startDataDump and
            // startGetProperties.
            eventDispatcher.fireEvent(3021);
            eventDispatcher.releaseFinalEvent();

            // Clear state
            stateTransition.changeStateTo(stateFactory.createReadyState());

            throw new TLVException("Could not create TLV object due to invalid data in the Request");
        }

        // If card extension supported and transaction is Purchase or Refund
        if (cardExtensionsEnabled && isPurchaseOrRefund()) {
            LOG.debug("Card Extensions enabled, preparing for Card Extensions transaction");

            // Try to ping server to ensure server / terminal link is operational
            stateTransition.changeStateTo(stateFactory.createPrepareCardExtensionsState(transactionCommand));

            // Both branches leave the machine in the prepare state, which was given the command.
            // When online only the ping goes out here, and when offline the command itself is
            // sent.
            if (terminalIsOnline) {// only send ping request when terminal is online
                terminal.sendRequest(new PingServerRequest());
            } else {
                terminal.sendRequest(transactionCommand);
            }

        } else {
            // Transaction does not support card extensions - send regular transaction
            stateTransition.changeStateTo(stateFactory.createRequestSentState(transactionCommand.getMerchantId(), null, null));
            terminal.sendRequest(transactionCommand);
        }
    }

    @Override
    public void propertiesReceived(PropertiesResponse propertiesResponse, StateTransition stateTransition) {//NOPMD
        // Setting this flag is what turns on the ping step in sendRequest for later card-extension
        // transactions.
        terminalIsOnline = propertiesResponse.isOnline();

        // The factory flag is set from the version check below, so only states created after this
        // call see the new value.
        stateFactory.setUseNewCancelResponse(isNewCancelResponseSupportedByTerminal(propertiesResponse));
        terminalPropertiesHandler.notifyResponseLock();
        additionalDataVersion.setSupportedVersion(propertiesResponse.getAdditionalDataVersion());
    }

    @Override
    public void sendRequest(OpenPEDRequest openPEDRequest, StateTransition stateTransition) {
        // The state is switched before the request goes out, so a reply is handled by the open-PED
        // state, and event 550 fires only after sending.
        stateTransition.changeStateTo(stateFactory.createOpenPEDState());

        terminal.sendRequest(openPEDRequest);

        eventDispatcher.fireEvent(550);
    }

    @Override
    public void startTMSConnection(ManimanCommand manimanRequest, StateTransition stateTransition) {
        // Here the event fires before the request is sent, the reverse of the open-PED order.
        stateTransition.changeStateTo(stateFactory.createTMSConnectionRunningState());

        eventDispatcher.fireEvent(120);

        terminal.sendRequest(manimanRequest);
    }

    @Override
    public void getCardData(OutgoingRequest terminalRequest, PosPayRequest ppRequest, StateTransition stateTransition) {
        WaitingForCardDataState waitingForCardDataState = stateFactory.createWaitingForCardDataState(ppRequest);

        // With a loyalty PAN no request reaches the terminal: the waiting state is handed a null
        // CardDataResponse at once and decides the next transition itself, and terminalRequest is
        // never used.
        if (ppRequest != null && ppRequest.getLoyaltyPan() != null) {
            waitingForCardDataState.carddataReceived(null, stateTransition);
        } else {
            // Wait for incoming card data
            stateTransition.changeStateTo(waitingForCardDataState);
            terminal.sendRequest(terminalRequest);
        }
    }

    @Override
    public void getCardTokenData(OutgoingRequest terminalRequest, PosPayRequest ppRequest, StateTransition stateTransition) {
        // Unlike getCardData, there is no loyalty-PAN shortcut, so the request is always sent
        // after the switch.
        stateTransition.changeStateTo(stateFactory.createWaitingForCardDataState(ppRequest));
        terminal.sendRequest(terminalRequest);
    }

    @Override
    public void stopReadCardQuietly(OutgoingRequest terminalRequest, PosPayRequest ppRequest, StateTransition stateTransition) {
        LOG.debug("stop read card quietly invoked in ready state.");
        stateTransition.changeStateTo(stateFactory.createStopReadCardQuietlyState());
        terminal.sendRequest(terminalRequest);
    }

    @Override
    public void pingServer(OutgoingRequest terminalRequest, StateTransition stateTransition) {
        stateTransition.changeStateTo(stateFactory.createPingSentState());
        terminal.sendRequest(terminalRequest);
    }

    @Override
    public void cancel(OutgoingRequest terminalRequest, EventDispatcher eventDispatcher, StateTransition stateTransition) {
        // The eventDispatcher parameter hides the field here. No state change happens and
        // terminalRequest is not sent; only event 30 and the status are recorded.
        LOG.info("Cancel initiated in ReadyState. Nothing to cancel..");
        eventDispatcher.fireEvent(30);
        terminalCancelHandler.setCancelStatus(CancelStatus.NOTHING_TO_CANCEL.getValue());
    }

    @Override
    public void waitForECR(StateTransition stateTransition) {
        LOG.debug("WaitForECR invoked in ready state. Trying to send cancel to terminal and ECR to get in sync");
        // Unlike cancelTerminalAndECR, no state change and no response handler are set up, and the
        // final event is released at once instead of on the cancel reply.
        terminal.sendRequest(new CancelRequest());
        eventDispatcher.fireEvent(1510);
        eventDispatcher.releaseFinalEvent();
    }

    @Override
    public void carddataReceived(CardDataResponse cardDataResponse, StateTransition stateTransition) {
        LOG.debug("carddataReceived invoked in ready state.");
        // Card data is not expected while idle, so the terminal and ECR are cancelled to bring
        // them back in step.
        cancelTerminalAndECR(stateTransition);
    }

    @Override
    public void callForAuthCode(String phoneNumber, StateTransition stateTransition) {
        LOG.debug("callForAuthCode invoked in ready state.");
        cancelTerminalAndECR(stateTransition);
    }

    @Override
    public void pingServerResponseReceived(boolean success, StateTransition stateTransition) {
        LOG.debug("pingServerResponseReceived invoked in ready state.");
        cancelTerminalAndECR(stateTransition);
    }

    @Override
    public void sendOfflines(OutgoingRequest terminalRequest, StateTransition stateTransition) {
        LOG.debug("Sending terminal request");
        stateTransition.changeStateTo(stateFactory.createSendOfflinesState());
        terminal.sendRequest(terminalRequest);
    }

    @Override
    public void startDataDump(DataDumpType dataDumpType, String tcpAddress, int tcpPort, StateTransition stateTransition) {
        LOG.debug("startDataDump invoked in ready state.");
        // The file is opened first, so an IOException means no event 123 and no request. Here the
        // state changes after sending, while startGetProperties switches before sending.
        try {
            terminalDataDumpWriter.openDataDumpFile(dataDumpType);
            eventDispatcher.fireEvent(123);
            terminal.sendRequest(new DataDumpRequest(dataDumpType, tcpAddress, tcpPort));
            stateTransition.changeStateTo(stateFactory.createDataDumpRequestedState());
        } catch (IOException ioe) {
            LOG.error("Error opening data dump file for writing, will not send request to terminal", ioe);
            eventDispatcher.fireEvent(3021);

            // This failure path does not call releaseFinalEvent, unlike the validation failure in
            // sendRequest.
            stateTransition.changeStateTo(stateFactory.createReadyState());
        }
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioe) {
        // The IOException is ignored and the state is left unchanged.
        LOG.debug("cancelAndEndService invoked in ready state");
        // Do nothing
    }

    @Override
    public void startGetProperties(StateTransition stateTransition) {
        LOG.debug("startGetProperties invoked in ready state.");
        try {
            terminalDataDumpWriter.openPropertiesFile();
            // Properties requests reuse the data-dump-requested state, writing to the properties
            // file opened above.
            stateTransition.changeStateTo(stateFactory.createDataDumpRequestedState());
            // fire event
            eventDispatcher.fireEvent(123);
            terminal.sendRequest(new GetPropertiesRequest());
        } catch (IOException ioe) {
            LOG.error("Error opening properties file for writing, will not send request to terminal", ioe);
            eventDispatcher.fireEvent(3021);

            stateTransition.changeStateTo(stateFactory.createReadyState());
        }
    }

    /**
     * Switches to the cancel-from-ready state and registers the reply handler under key 0L before
     * sending the CancelRequest. A reply that comes back quickly then finds the handler in place,
     * and it fires 1510 and releases the final event.
     */
    private void cancelTerminalAndECR(StateTransition stateTransition) {
        LOG.debug("Trying to send cancel to terminal and ECR to get in sync");
        stateTransition.changeStateTo(stateFactory.createCancelFromReadyState());

        // Register a ResponseHandler for a cancel response that will be called when the cancel response has arrived
        ResponseHandler cancelECROnTransactionResponse = new ResponseHandler() {//NOPMD
            @Override
            public void handleResponse(CompleteResponse response, CardExtensionData cardExtensionData) {
                // fire event
                eventDispatcher.fireEvent(1510);
                eventDispatcher.releaseFinalEvent();
            }
        };

        delegatingResponseHandler.register(0L, cancelECROnTransactionResponse);
        terminal.sendRequest(new CancelRequest());
    }

    private boolean isPurchaseOrRefund() {
        // Check service name in transaction retrieved from database - if not found assume not card extensions transaction
        try {
            // Only DataAccessException is caught, so a null anywhere in this chain escapes as
            // NullPointerException. The match ignores case, so "purchase" or "RETURN" also count.
            String serviceName = dataStore.getTransactionInScope("myntsdi").getRequest().getServiceName();
            return serviceName.equalsIgnoreCase("Purchase")
                    || serviceName.equalsIgnoreCase("PurchaseWithCashBack")
                    || serviceName.equalsIgnoreCase("Return");
        } catch (DataAccessException e) {
            LOG.error("Could not retrieve service name from database");
            return false;
        }
    }

    private boolean isNewCancelResponseSupportedByTerminal(PropertiesResponse propertiesResponse) {
        String versionName = propertiesResponse.getSoftwareVersionName();
        // Takes the four characters after "1.0." as a build number. For example, "1.0.2135" gives
        // 2135, which is at least 2120, so the result is true, while "1.0.2100" gives false even
        // if contactless status is present. A name shorter than eight characters throws
        // StringIndexOutOfBoundsException, and a non-digit build throws NumberFormatException.
        if (versionName != null && versionName.startsWith("1.0.")) {
            int versionNumber = Integer.parseInt(versionName.substring(4, 8));
            LOG.debug("versionName: " + versionName);
            return versionNumber >= 2120;
        } else if (propertiesResponse.getContactlessStatus() != null) { // contactlessstatus available only in new cancel
            return true;
        } else {
            LOG.debug("New cancel response is not supported by terminal, using old cancel response..");
            return false;
        }
    }
}
