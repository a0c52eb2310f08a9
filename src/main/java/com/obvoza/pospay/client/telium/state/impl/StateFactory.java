/*
 * Builds every state object of the terminal request state machine, one fresh instance per call, so
 * that each state can ask this factory for its successor. Each create method passes this factory
 * plus a chosen subset of the injected collaborators and configuration flags into the state's
 * constructor, together with any per-transaction arguments the caller supplies. The factory holds
 * no per-transaction data. Its only mutable settings are useNewCancelResponse and
 * addAdditionalDataHandler, which are read when a state is created, so changing them affects only
 * states built afterwards. Field-injected collaborators and @Value flags are filled in by Spring
 * after the constructor returns.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.cardextensions.CardExtensionsHandler;
import com.obvoza.pospay.client.cardextensions.data.ExtendedDataStore;
import com.obvoza.pospay.client.cardextensions.util.AdditionalDataCollector;
import com.obvoza.pospay.client.cardextensions.util.AdditionalDataHelper;
import com.obvoza.pospay.client.commons.additionaldata.AdditionalDataVersion;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.FinancialUtils;
import com.obvoza.pospay.client.core.ResponseProvider;
import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.core.VoiceAuthorizationHandler;
import com.obvoza.pospay.client.core.dialog.generic.impl.VerificationFactory;
import com.obvoza.pospay.client.core.utils.IConfigHelper;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.dialog.generic.impl.GenericInputRequestExecutor;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.receipt.ReceiptBuilder;
import com.obvoza.pospay.client.receipt.ReceiptUtils;
import com.obvoza.pospay.client.servercommunication.ServerAccess;
import com.obvoza.pospay.client.services.TransactionManagementService;
import com.obvoza.pospay.client.telium.additionaldata.AddAdditionalDataHandler;
import com.obvoza.pospay.client.telium.carddata.CardDataHandler;
import com.obvoza.pospay.client.telium.datadump.TerminalDataDumpWriter;
import com.obvoza.pospay.client.telium.dialog.ContinueTransactionHandler;
import com.obvoza.pospay.client.telium.request.TransactionCommand;
import com.obvoza.pospay.client.telium.request.impl.TerminalPropertiesHandler;
import com.obvoza.pospay.client.telium.response.impl.DelegatingResponseHandler;
import com.obvoza.pospay.client.telium.state.RequestState;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.telium.util.DuplicateTransactionHandler;
import com.obvoza.pospay.client.util.APIConfigHelper;

import no.pospay.common.additionaldata.AdditionalData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring registers this as a component, and with the default singleton scope every state created
 * here receives the same factory and the same collaborator instances.
 */
@Component
public class StateFactory {

    /**
     * This field and the following ones through duplicateTransactionHandler are assigned by the
     * constructor; addAdditionalDataHandler can later be replaced through its setter, and the rest
     * are never reassigned.
     */
    private DataStore dataStore;

    private MyntTerminal terminal;

    private StateProcessingQueue stateProcessingQueue;

    private AddAdditionalDataHandler addAdditionalDataHandler;

    /**
     * The qualifier picks the bean named myntVoiceAuthorizationHandler among beans of this type;
     * only RequestSentState and WaitForResponseState receive it.
     */
    private VoiceAuthorizationHandler voiceAuthorizationHandler;

    private VerificationFactory verificationFactory;

    private ResponseProvider responseProvider;

    private APIConfigHelper apiConfigHelper;

    private IConfigHelper configHelper;

    private TransactionManagementService transactionManagementService;

    private EventDispatcher eventDispatcher;

    private CardDataHandler cardDataHandler;

    private DelegatingResponseHandler delegatingResponseHandler;

    /**
     * Qualified the same way with myntDataDumpWriter; handed only to ReadyState and
     * DataDumpRequestedState.
     */
    private TerminalDataDumpWriter terminalDataDumpWriter;

    private DuplicateTransactionHandler duplicateTransactionHandler;

    /**
     * From here on collaborators are field-injected, so they are still null while the constructor
     * runs and become usable only once Spring has finished wiring the bean.
     */
    @Autowired
    private ContinueTransactionHandler continueTransactionHandler;

    @Autowired
    private AdditionalDataHelper additionalDataHelper;

    @Autowired
    private CardExtensionsHandler cardExtensionsHandler;

    @Autowired
    private FinancialUtils financialUtils;

    @Autowired
    private ReceiptUtils receiptUtils;

    @Autowired
    private ReceiptBuilder receiptBuilder;

    @Autowired
    private ServerAccess serverAccess;

    @Autowired
    private ExtendedDataStore extendedDataStore;

    @Autowired
    private AdditionalDataCollector additionalDataCollector;

    /**
     * Package-private, unlike its neighbours; passed to every state except OpenPEDState,
     * SendOfflinesState and StopReadCardQuietlyState.
     */
    @Autowired
    TerminalCancelHandler terminalCancelHandler;

    @Autowired
    TerminalPropertiesHandler terminalPropertiesHandler;

    @Autowired
    private GenericInputRequestExecutor genericInputRequestExecutor;

    @Autowired
    private AdditionalDataVersion additionalDataVersion;

    /**
     * Copied into RequestSentState, WaitForResponseState and OpenPEDState when they are created.
     */
    @Value("${ecrContinueOnCardInfo}")
    private boolean ecrContinueOnCardInfo;

    /**
     * Given only to ConfirmTransactionState.
     */
    @Value("${receipt.customerId.enabled}")
    private boolean printCustomerId;

    /**
     * Used only by CallingForAuthCodeState.
     */
    @Value("${strictTLVEncoding}")
    private boolean strictTLVEncoding;

    /**
     * Passed to ReadyState and RequestSentState.
     */
    @Value("${cardExtensions.enabled}")
    private boolean cardExtensionsEnabled;

    /**
     * Only ReadyState receives this path.
     */
    @Value("${auto.installer.path}")
    private String autoInstallerPath;
    
    /**
     * Not injected, so it stays false until setUseNewCancelResponse is called. Its value is copied
     * at creation into RequestSentState, TerminalWaitingForECRState, WaitForResponseState,
     * CallingForAuthCodeState, WaitingForCardDataState, OpenPEDState, PrepareCardExtensionsState
     * and CardExtensionsState. States that already exist keep the value they were built with.
     */
    private boolean useNewCancelResponse;

    public void setUseNewCancelResponse(boolean useNewCancelResponse) {
    	this.useNewCancelResponse = useNewCancelResponse;
    }
    @Autowired
    public StateFactory(DataStore dataStore,
                        MyntTerminal terminal,
                        StateProcessingQueue stateProcessingQueue,
                        AddAdditionalDataHandler addAdditionalDataHandler,
                        @Qualifier("myntVoiceAuthorizationHandler") VoiceAuthorizationHandler voiceAuthorizationHandler,
                        VerificationFactory verificationFactory,
                        ResponseProvider responseProvider,
                        APIConfigHelper apiConfigHelper,
                        IConfigHelper configHelper,
                        TransactionManagementService transactionManagementService,
                        EventDispatcher eventDispatcher,
                        CardDataHandler cardDataHandler,
                        DelegatingResponseHandler delegatingResponseHandler,
                        @Qualifier("myntDataDumpWriter") TerminalDataDumpWriter terminalDataDumpWriter,
                        DuplicateTransactionHandler duplicateTransactionHandler) {
        this.dataStore = dataStore;
        this.terminal = terminal;
        this.stateProcessingQueue = stateProcessingQueue;
        this.addAdditionalDataHandler = addAdditionalDataHandler;
        this.voiceAuthorizationHandler = voiceAuthorizationHandler;
        this.verificationFactory = verificationFactory;
        this.responseProvider = responseProvider;
        this.apiConfigHelper = apiConfigHelper;
        this.configHelper = configHelper;
        this.transactionManagementService = transactionManagementService;
        this.eventDispatcher = eventDispatcher;
        this.cardDataHandler = cardDataHandler;
        this.delegatingResponseHandler = delegatingResponseHandler;
        this.terminalDataDumpWriter = terminalDataDumpWriter;
        this.duplicateTransactionHandler = duplicateTransactionHandler;
    }

    /**
     * Replaces the handler given to the constructor. TerminalWaitingForECRState is the only state
     * that receives this handler, so only instances of it created after the call use the new one.
     */
    public void setAddAdditionalDataHandler(AddAdditionalDataHandler addAdditionalDataHandler) {
        this.addAdditionalDataHandler = addAdditionalDataHandler;
    }

    /**
     * A new ReadyState is built on each call. StopReadCardQuietlyState and
     * TerminalWaitingForECRState call this to return the machine to it.
     */
    public ReadyState createReadyState() {
        return new ReadyState(this, terminal, eventDispatcher, delegatingResponseHandler, terminalDataDumpWriter,
                cardExtensionsEnabled, dataStore, terminalPropertiesHandler, terminalCancelHandler, autoInstallerPath, additionalDataVersion);
    }

    /**
     * Besides the shared collaborators, the caller supplies the multi-merchant id, the additional
     * data and the card extension data, which are passed straight through to the new state.
     */
    public RequestSentState createRequestSentState(int multiMerchantId, AdditionalData additionalData, CardExtensionData cardExtensionData) {
        return new RequestSentState(this, terminal, dataStore, stateProcessingQueue, voiceAuthorizationHandler,
                transactionManagementService, eventDispatcher, cardDataHandler, continueTransactionHandler, multiMerchantId,
                ecrContinueOnCardInfo, verificationFactory, duplicateTransactionHandler, additionalData, cardExtensionData, cardExtensionsEnabled, 
                useNewCancelResponse,terminalCancelHandler, genericInputRequestExecutor);
    }

    public TMSConnectionRunningState createTMSConnectionRunningState() {
        return new TMSConnectionRunningState(this, eventDispatcher, terminalCancelHandler);
    }

    /**
     * The cardExtensionData given here is kept by the state and handed on when it creates its
     * WaitForResponseState and AdditionalDataAddedState.
     */
    public TerminalWaitingForECRState createTerminalWaitingForECRState(CardExtensionData cardExtensionData) {
        return new TerminalWaitingForECRState(this, terminal, addAdditionalDataHandler, dataStore, stateProcessingQueue,
                apiConfigHelper, eventDispatcher, cardExtensionData, useNewCancelResponse, terminalCancelHandler);
    }

    /**
     * cardExtensionData may be null, because TerminalWaitingForECRState passes null after an
     * approved cancel.
     */
    public WaitForResponseState createWaitForResponseState(CardExtensionData cardExtensionData) {
        return new WaitForResponseState(this, terminal, voiceAuthorizationHandler, eventDispatcher,
                stateProcessingQueue, cardExtensionData, dataStore, continueTransactionHandler, cardDataHandler,
                ecrContinueOnCardInfo, useNewCancelResponse, terminalCancelHandler);
    }

    public CallingForAuthCodeState createCallingForAuthCodeState(RequestState requestState, CardExtensionData cardExtensionData) {
        return new CallingForAuthCodeState(this, terminal, requestState, stateProcessingQueue, dataStore, eventDispatcher, strictTLVEncoding,
                cardExtensionData, useNewCancelResponse, terminalCancelHandler);
    }

    public ConfirmTransactionState createConfirmTransactionState(RequestState requestState) {
        return new ConfirmTransactionState(this, terminal, requestState, stateProcessingQueue,
                verificationFactory, eventDispatcher, printCustomerId, dataStore, terminalCancelHandler);
    }

    /**
     * TerminalWaitingForECRState builds this just before it sends additional data to the terminal.
     */
    public AdditionalDataAddedState createAdditionalDataAddedState(CardExtensionData cardExtensionData) {
        return new AdditionalDataAddedState(this, stateProcessingQueue, eventDispatcher, cardExtensionData, terminalCancelHandler);
    }

    /**
     * The PosPayRequest is the only per-call input; everything else is a shared collaborator or
     * the additionalDataVersion bean.
     */
    public WaitingForCardDataState createWaitingForCardDataState(PosPayRequest request) {
        return new WaitingForCardDataState(this, terminal, responseProvider, stateProcessingQueue, eventDispatcher,
                dataStore, cardExtensionsHandler, serverAccess, cardDataHandler, financialUtils,
                receiptUtils, receiptBuilder, request, useNewCancelResponse, terminalCancelHandler, additionalDataVersion);
    }

    /**
     * Declared as RequestState rather than as the concrete type, as createCardExtensionsState is
     * too.
     */
    public RequestState createPingSentState() {
        return new PingSentState(this, eventDispatcher, terminalCancelHandler);
    }

    /**
     * OpenPEDState gets terminalPropertiesHandler but, unlike most states, no
     * terminalCancelHandler.
     */
    public OpenPEDState createOpenPEDState() {
        return new OpenPEDState(this, terminal, dataStore, eventDispatcher, cardDataHandler,
                stateProcessingQueue, continueTransactionHandler, ecrContinueOnCardInfo, verificationFactory, 
                useNewCancelResponse, terminalPropertiesHandler);
    }

    public CancelFromReadyState createCancelFromReadyState() {
        return new CancelFromReadyState(this, eventDispatcher, terminalCancelHandler);
    }

    public DataDumpRequestedState createDataDumpRequestedState() {
        return new DataDumpRequestedState(this, terminal, terminalDataDumpWriter,
                stateProcessingQueue,
                eventDispatcher, terminalCancelHandler);
    }

    /**
     * The TransactionCommand is passed through unchanged, together with extendedDataStore and
     * additionalDataHelper, which no other state receives.
     */
    public PrepareCardExtensionsState createPrepareCardExtensionsState(TransactionCommand request) {
        return new PrepareCardExtensionsState(this, terminal,request, dataStore, stateProcessingQueue,
                cardDataHandler, cardExtensionsHandler, eventDispatcher, extendedDataStore,
                additionalDataHelper, verificationFactory,
                useNewCancelResponse, terminalCancelHandler, genericInputRequestExecutor);
    }

    /**
     * The expiry date string is passed on as given; additionalDataCollector goes to no other
     * state.
     */
    public RequestState createCardExtensionsState(String expireDate) {
        return new CardExtensionsState(this, terminal, dataStore, stateProcessingQueue,
                cardDataHandler, cardExtensionsHandler, additionalDataCollector, expireDate,
                eventDispatcher, terminalCancelHandler, useNewCancelResponse, verificationFactory);
    }

    /**
     * TerminalWaitingForECRState passes itself here when it cancels under the old cancel response.
     * It also passes itself to createAbortState when sending additional data fails.
     */
    public CancelRequestState createCancelRequestState(RequestState requestState) {
        return new CancelRequestState(this, requestState, eventDispatcher, stateProcessingQueue, terminalCancelHandler);
    }

    public AbortState createAbortState(RequestState requestState) {
        return new AbortState(this, requestState, eventDispatcher, stateProcessingQueue, terminalCancelHandler);
    }

    /**
     * This state and StopReadCardQuietlyState get only the factory, the processing queue and the
     * dispatcher.
     */
    public SendOfflinesState createSendOfflinesState() {
        return new SendOfflinesState(this, stateProcessingQueue, eventDispatcher);
    }

    public StopReadCardQuietlyState createStopReadCardQuietlyState() {
        return new StopReadCardQuietlyState(this, stateProcessingQueue, eventDispatcher);
    }
}
