/*
 * Base for services that run one transaction against the terminal through a fixed sequence in
 * start. That sequence sends a properties request unless one is already out, registers for state
 * notifications, enables cancel, loads the parent merchant and calls the subclass's execute. It
 * then blocks until the state observer reports COMPLETE or ABORTED, and finally calls postProcess.
 * Inside execute, prepareTransaction clears the previous transaction data and stores a new
 * transaction with its request, and performTransaction queues a command and routes its response to
 * ReceiptResponseHandler. The isComplete flag is shared between the thread in start and the thread
 * delivering notifications, and waitForReadyStateLock guards it. If the deadline passes first, a
 * cancel request goes to the terminal and start fails with event id 1542.
 */
package com.obvoza.pospay.client.telium.services;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.commons.util.PreAuthRequest;
import com.obvoza.pospay.client.commons.util.ReversalRequest;
import com.obvoza.pospay.client.core.CancelController;
import com.obvoza.pospay.client.core.Cancellable;
import com.obvoza.pospay.client.core.FinancialUtils;
import com.obvoza.pospay.client.core.PospayService;
import com.obvoza.pospay.client.core.exceptions.TransactionCompletionException;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.core.utils.IConfigHelper;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.AdditionalDataTransaction;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.events.DefaultEventDispatcher;
import com.obvoza.pospay.client.services.TransactionManagementService;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.adapter.CompleteEventAdapter;
import com.obvoza.pospay.client.telium.receipt.ReceiptHandler;
import com.obvoza.pospay.client.telium.request.CancelRequest;
import com.obvoza.pospay.client.telium.request.TransactionCommand;
import com.obvoza.pospay.client.telium.request.impl.TerminalPropertiesHandler;
import com.obvoza.pospay.client.telium.response.impl.CompleteResponseHandler;
import com.obvoza.pospay.client.telium.response.impl.DelegatingResponseHandler;
import com.obvoza.pospay.client.telium.response.impl.ReceiptResponseHandler;
import com.obvoza.pospay.client.telium.state.StateObserver;
import com.obvoza.pospay.client.telium.state.StateObserverListener;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.SendRequest;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public abstract class TeliumService
        implements
        PospayService,
        Cancellable,
        StateObserverListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(TeliumService.class);

    @Autowired
    public DefaultEventDispatcher eventDispatcher;
    @Autowired
    public DataStore dataStore;

    @Autowired
    public FinancialUtils financialUtils;

    @Autowired
    public RequestService requestService;

    @Autowired
    private CompleteResponseHandler completeResponseHandler;

    @Autowired
    private CompleteEventAdapter completeEventAdapter;

    @Autowired
    private ReceiptHandler receiptHandler;

    @Autowired
    public CancelController cancelController;

    /**
     * Total time in milliseconds that waitForReadyState will wait. Zero or a negative value means
     * no wait at all, so an incomplete service is cancelled at once.
     */
    @Value("${timeout.transaction}")
    protected int timeout;

    @Autowired
    protected DelegatingResponseHandler delegatingResponseHandler;

    @Autowired
    private ReceiptResponseHandler receiptResponseHandler;

    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Autowired
    private StateObserver<StateObserverListener> stateObserver;

    @Autowired
    protected IConfigHelper configHelper;

    @Autowired
    @Qualifier("transactionManagementService")
    private TransactionManagementService transactionManagementService;

    @Autowired
    protected MyntTerminal terminal;

    /**
     * When true, execute is skipped for requests whose merchant id is 0.
     */
    @Value("${multiMerchantEnabled}")
    private boolean isMultiMerchantEnabled;

    /**
     * Read from pinBeforeAmount. It decides both whether the properties request may be skipped in
     * start and whether the sent status is cleared once start finishes.
     */
    @Value("${pinBeforeAmount}")
    private boolean openPedEnabled;

    /**
     * Recomputed on every start from the merchantIdEnabled config value. Boolean.parseBoolean
     * gives false for null or any text other than "true" in any case.
     */
    protected boolean sendMerchantId;

    /**
     * Reloaded on every start; it is null when no merchant is stored or the lookup fails.
     */
    protected Merchant parentMerchant;

    /**
     * Set by receiveNotification on another thread, and cleared only by reset and
     * setServiceAsIncomplete, never by start. A service that completed earlier therefore skips the
     * wait on its next start unless reset ran in between.
     */
    protected boolean isComplete = false;
    protected final Object waitForReadyStateLock = new Object();

    @Autowired
    TerminalPropertiesHandler terminalPropertiesHandler;

    public ReceiptHandler getReceiptHandler() {
        return receiptHandler;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setReceiptHandler(ReceiptHandler receiptHandler) {
        this.receiptHandler = receiptHandler;
    }

    public void setCompleteResponseHandler(CompleteResponseHandler completeResponseHandler) {
        this.completeResponseHandler = completeResponseHandler;
    }

    public void setRequestService(RequestService requestService) {
        this.requestService = requestService;
    }

    public void setFinancialUtils(FinancialUtils financialUtils) {
        this.financialUtils = financialUtils;
    }

    public void setEventDispatcher(DefaultEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public void setCompleteEventAdapter(CompleteEventAdapter completeEventAdapter) {
        this.completeEventAdapter = completeEventAdapter;
    }

    public void setCancelController(CancelController cancelController) {
        this.cancelController = cancelController;
    }

    public void setStateProcessingQueue(StateProcessingQueue stateProcessingQueue) {
        this.stateProcessingQueue = stateProcessingQueue;
    }

    public void setConfigHelper(IConfigHelper configHelper) {
        this.configHelper = configHelper;
    }

    public void setDelegatingResponseHandler(DelegatingResponseHandler delegatingResponseHandler) {
        this.delegatingResponseHandler = delegatingResponseHandler;
    }

    public void setTerminal(MyntTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Registers with the CancelController once, after injection; start separately turns cancelling
     * on with setAllowed(true) on every run.
     */
    @PostConstruct
    public void init() {
        cancelController.register(this);
    }

    /**
     * The method with the communication towards the terminal for this service.
     *
     * @param posPayRequest  - The request to perform on POS.
     * @throws TransactionException TransactionException
     */
    protected abstract void execute(PosPayRequest posPayRequest)
            throws TransactionException;

    /**
     * Invoked after the execute method has finished. If there is currently no
     * post processing for a service the default implementation of this method
     * can be used.
     */

    protected void postProcess() {
        // Nothing to do by default
        LOG.info("Nothing to do post process..");
    }

    @Override
    public Object start(PosPayRequest posPayRequest)
            throws TransactionException {

        // The request is skipped only when pinBeforeAmount is on and the handler reports
        // properties already sent, for example after OpenPEDService ran; otherwise it is sent on
        // every start.
        if (!isPropertiesRequestSent()) {
            LOG.debug("Sending get properties request to terminal");
            terminalPropertiesHandler.sendPropertiesRequest();
        }

        // Registration comes before execute so that a COMPLETE or ABORTED arriving during execute
        // still sets isComplete; the finally block deregisters even when an exception escapes.
        stateObserver.register(this);
        cancelController.setAllowed(true);

        // The null check covers only this log line; with multi-merchant on, the merchant id is
        // read again below without it.
        if (posPayRequest != null) LOG.info("Merchant id in request: " + posPayRequest.getMerchantId());
        parentMerchant = getParentMerchant();

        sendMerchantId = Boolean.parseBoolean(configHelper.getConfig(
                "merchantIdEnabled"));

        //Handle Multi Merchant support
        try {
            // For merchant id 0 with multi-merchant on, execute is skipped but start still waits
            // for the ready state (unless isComplete is already true) and runs postProcess.
            if (isMultiMerchantEnabled) {


                //call execute only if the pos request's merchant id is not 0
                if (posPayRequest.getMerchantId() != 0) execute(posPayRequest);


            } else execute(posPayRequest);

            // No wait happens when execute called setServiceAsCompleted or a notification already
            // arrived.
            if (!isComplete) {
                waitForReadyState();
            }

            postProcess();
        } catch (TransactionCompletionException tce) {
            LOG.error("Transaction failed to complete, must be reversed.", tce);
            eventDispatcher.fireEvent(3998, "Please reverse this transaction.");
        } catch (IllegalArgumentException e) {
            if (e.getCause() instanceof TransactionRejectedException) {
                throw (TransactionRejectedException) e.getCause();
            } else {
                throw e;
            }
        } finally {
            stateObserver.deregister(this);
        }
        LOG.debug("Telium service finished");

        // This is reached only when no exception left the try block, so after a failure the sent
        // status stays set.
        if (openPedEnabled)
            //Service finished, so resetting TerminalPropertiesRequestSentStatus
            terminalPropertiesHandler.setPropertiesRequestSentStatus(false);
        return 0;
    }

    private boolean isPropertiesRequestSent() {
        if (openPedEnabled && terminalPropertiesHandler.isPropertiesSent()) return true;
        return false;
    }

    /**
     * Preparing data and information is necessary for the upcoming
     * transaction. This method prepares a transaction for the service that is
     * about to be performed.
     *
     * @param serverRequest ServerRequest
     * @return the id of the saved request
     * @throws TransactionException TransactionException
     */
    protected long prepareTransaction(ServerRequest serverRequest)
            throws TransactionException {

        // A transaction from getTransaction takes precedence. Only when none is found are the
        // "async" and "myntsdi" scopes each looked up and any hits deleted. Lookup errors are
        // logged and treated as no transaction, so a read failure does not block the new one.
        Transaction previousTransaction = getTransaction();
        if (previousTransaction != null) {
            deletePreviousData(previousTransaction);

        } else {
            previousTransaction = getTransactionInScope("async");
            if (previousTransaction != null) {

                deletePreviousData(previousTransaction);
            }
            previousTransaction = getTransactionInScope("myntsdi");
            if (previousTransaction != null) {

                deletePreviousData(previousTransaction);
            }
        }
        // The start time is stamped on the request just before it is saved.
        long processStart = System.currentTimeMillis();
        serverRequest.setProcessStart(processStart);
        return createNewTransaction(serverRequest);

    }

    /**
     * Deletion runs in this order: buffered card data, then the transaction, then its request. The
     * first DataAccessException stops the remaining deletions and becomes a
     * TransactionRejectedException. When both scoped transactions exist this runs twice, and the
     * second card-data step finds nothing to delete.
     */
    private void deletePreviousData(Transaction previousTransaction)
            throws TransactionRejectedException {
        try {
            deleteBufferedCardData();
            deletePreviousTransaction(previousTransaction);
            deletePreviousRequest(previousTransaction);
        } catch (DataAccessException e) {
            throw new TransactionRejectedException("Failed to delete previous "
                    + "transaction data", e);
        }
    }

    private void deletePreviousTransaction(Transaction previousTransaction)
            throws DataAccessException {
        // The previous transaction is handed to the TransactionManagementService before it is
        // removed from the store.
        transactionManagementService.setPrevious(previousTransaction);
        LOG.debug("Trying to delete previous transaction: "
                + previousTransaction.toString());
        dataStore.delete(previousTransaction);
    }

    private void deleteBufferedCardData() throws DataAccessException {
        if (dataStore.getBufferedCardData() != null) {
            LOG.debug("Trying to delete buffered card data");
            dataStore.deleteBufferedCardData();
        }
    }

    /**
     * If additional data is stored for the previous request, only that record is deleted here, not
     * the ServerRequest itself.
     */
    private void deletePreviousRequest(Transaction previousTransaction) throws DataAccessException {
        if (previousTransaction.getRequest() != null) {
            ServerRequest previousRequest = dataStore.getRequest(previousTransaction.getRequest().getId());
            if (previousRequest != null) {

                AdditionalDataTransaction addTrans = dataStore.getAdditionalDataTransaction(previousRequest.getId());
                if (addTrans != null) {
                    LOG.debug("Trying to delete previous request: "
                            + addTrans.toString());
                    dataStore.delete(addTrans);
                } else {

                    LOG.debug("Trying to delete previous request: "
                            + previousRequest.toString());
                    dataStore.delete(previousRequest);
                }
            }
        }
    }

    /**
     * The transaction is saved before its request. The returned id is read from serverRequest
     * after both saves, so it is whatever the store left on that object.
     */
    private long createNewTransaction(ServerRequest serverRequest)
            throws TransactionRejectedException {
        try {
            Transaction transaction = new Transaction("myntsdi");
            transaction.setRequest(serverRequest);
            dataStore.save(transaction);
            dataStore.save(serverRequest);
            long id = serverRequest.getId();
            LOG.info("Created request with ID " + id);
            return id;

        } catch (DataAccessException dae) {
            throw new TransactionRejectedException(
                    "Failed to save new request", dae);
        }
    }

    /**
     * Queues the request, fires event, and registers the receiptResponseHandler with delegatingResponseHandler.
     *
     * @param request as a TransactionCommand
     * @throws TransactionException TransactionException
     */
    protected void performTransaction(TransactionCommand request) throws TransactionException {
        // The command is queued first, then event 4 fires, and only then is the receipt handler
        // registered under the command's server request id.
        stateProcessingQueue.putProcessQueueAction(new SendRequest(request));
        eventDispatcher.fireEvent(4);
        delegatingResponseHandler.register(request.getServerRequestId(), receiptResponseHandler);
    }

    /**
     * The pos reference must be non-null, non-empty and at least 12 characters long. For example,
     * "123456789012" passes while the 11-character "12345678901" is rejected. No trimming is done,
     * so 12 spaces pass.
     */
    protected FinancialRequest validateFinancialRequest(PosPayRequest request)
            throws TransactionRejectedException {
        if (!(request instanceof FinancialRequest)) {
            throw new TransactionRejectedException("Request must be of type "
                    + FinancialRequest.class.getName());
        }
        if (request.getPosRef() == null || request.getPosRef().equalsIgnoreCase("")) {
            throw new TransactionRejectedException("Pos reference not specified.");
        }
        if (request.getPosRef().length() < 12) {
            throw new TransactionRejectedException("Pos reference is not of minimum length.");
        }

        return (FinancialRequest) request;
    }

    /**
     * Unlike the financial and pre-auth checks, there is no minimum length here, only a non-empty
     * pos reference.
     */
    protected void validateReversalRequest(PosPayRequest request)
            throws TransactionRejectedException {
        if (!(request instanceof ReversalRequest)) {
            throw new TransactionRejectedException("Request must be of type "
                    + ReversalRequest.class.getName());
        }
        if (request.getPosRef() == null || request.getPosRef().equalsIgnoreCase("")) {
            throw new TransactionRejectedException("Pos reference not specified.");
        }
    }

    /**
     * Same pos reference rules as validateFinancialRequest, plus an ARN that must be non-null and
     * non-empty.
     */
    protected void validatePreAuthRequest(PosPayRequest request)
            throws TransactionRejectedException {
        if (!(request instanceof PreAuthRequest)) {
            throw new TransactionRejectedException("Request must be of type "
                    + PreAuthRequest.class.getName());
        }
        if (request.getPosRef() == null || request.getPosRef().equalsIgnoreCase("")) {
            throw new TransactionRejectedException("Pos reference not specified.");
        }
        if (request.getPosRef().length() < 12) {
            throw new TransactionRejectedException("Pos reference is not of minimum length.");
        }
        if (request.getArn() == null || request.getArn().isEmpty()) {
            throw new TransactionRejectedException("ARN is not specified");
        }


    }

    /**
     * The amount is unwrapped through getAmount().getValue(), so a pre-auth request without an
     * amount object throws NullPointerException here.
     */
    protected FinancialRequest createFinancialRequest(PreAuthRequest preAuthRequest) {
        FinancialRequest financialRequest = new FinancialRequest(preAuthRequest.getAmount().getValue(),
                preAuthRequest.getCurrency(),
                preAuthRequest.getMerchantId(),
                preAuthRequest.getTerminalId(),
                preAuthRequest.getPosRef());
        financialRequest.setPreAuthId(preAuthRequest.getPreAuthId());
        financialRequest.setCardToken(preAuthRequest.getCardToken());
        financialRequest.setArn(preAuthRequest.getArn());
        financialRequest.setManualCardData(preAuthRequest.getManualCardData());
        return financialRequest;
    }

    @Override
    public void stop()
            throws Exception {
        LOG.debug("TeliumService:stop()");
    }

    /**
     * Clearing isComplete here means the next start waits for the ready state again.
     */
    @Override
    public void reset() {
        LOG.debug("TeliumService:reset()");
        terminal.resetTerminalCommunication();
        isComplete = false;
    }

    /**
     * Called from a subclass's execute to let start skip waiting; this write, like the one below,
     * is not made under waitForReadyStateLock.
     */
    protected void setServiceAsCompleted() {
        isComplete = true;
    }


    protected void setServiceAsIncomplete() {
        isComplete = false;
    }

    @Override
    public void cancel() {
        // Default implementation does nothing
    }

    /**
     * Waits at most timeout milliseconds in all. isComplete is checked under the lock before each
     * wait, so an early wake-up or a notify sent before the wait does not end it early or late.
     */
    private void waitForReadyState() throws TransactionException {
        try {
            synchronized (waitForReadyStateLock) {
                // The deadline is computed once, so wake-ups do not stretch the total. For
                // example, with timeout 30000 and a spurious wake-up after 10000 ms, the next wait
                // is about 20000 ms.
                long end = System.currentTimeMillis() + timeout;
                for (long left = timeout; !isComplete && left > 0; left = end - System.currentTimeMillis()) {
                    waitForReadyStateLock.wait(left);
                }
            }

            // isComplete is read again here outside the lock; it can only be false after the
            // deadline passed with neither COMPLETE nor ABORTED.
            if (!isComplete) {
                LOG.warn("Timeout on incomplete service, sending cancel request to terminal");
                terminal.sendRequest(new CancelRequest());

                // On timeout the steps run in order: cancel request to the terminal, a 200 ms
                // pause, request service reset, then failure with event id 1542.
                Thread.sleep(200);

                requestService.reset();

                throw new TransactionFailedException(1542,
                        "Timed out waiting for READY state.");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code further up can still see the
            // interruption.
            LOG.error("Interrupted while waiting for ready state", e);
            Thread.currentThread().interrupt();
            throw new TransactionFailedException("Interrupted while waiting for READY state.", e);
        }
    }

    /**
     * States other than COMPLETE and ABORTED are ignored and leave any waiting thread asleep.
     */
    @Override
    public void receiveNotification(int state) {
        // COMPLETE and ABORTED count as ready. The flag is set under the lock so the waiting thread
        // sees it once woken.
        if (state == StateObserver.COMPLETE
                || state == StateObserver.ABORTED) {
            synchronized (waitForReadyStateLock) {
                isComplete = true;
                // notify wakes a single thread waiting on this lock.
                waitForReadyStateLock.notify();
            }
        }
    }

    /**
     * Gives true only when manual card data is present with a PAN that is not blank after
     * trimming; a PAN of "   " gives false.
     */
    protected boolean requestGotPan(FinancialRequest financialRequest) {
        return !(financialRequest.getManualCardData() == null
                || financialRequest.getManualCardData().getPan() == null
                || financialRequest.getManualCardData().getPan().trim().isEmpty());
    }

    /**
     * @return a parent merchant or null if none found
     */
    private Merchant getParentMerchant() {
        Merchant merchant = null;

        LOG.debug("getMerchant()");
        try {
            merchant = dataStore.getMerchant();
        } catch (DataAccessException e) {
            LOG.error("Failed to get Merchant Id from database", e);
            return merchant;
        } finally {
            // This runs on both paths and logs "null" when no merchant was loaded or the lookup
            // failed.
            LOG.debug("parent merchant id: " + (merchant == null ? merchant : merchant.getMerchantId()));
        }

        return merchant;
    }

    /**
     * Returns the fully qualified name of the concrete subclass, not of TeliumService.
     */
    protected String getServiceName() {
        return this.getClass().getName();
    }

    /**
     * A read failure is logged and reported as null, the same as no stored transaction.
     */
    private Transaction getTransaction() {
        Transaction transaction = null;
        try {
            transaction = dataStore.getTransaction();

        } catch (DataAccessException dae) {
            LOG.warn("Unable to get transaction from database");
        }
        return transaction;
    }

    /**
     * Same null-on-error rule as getTransaction; prepareTransaction calls it with "async" and
     * "myntsdi".
     */
    private Transaction getTransactionInScope(String scope) {
        Transaction transaction = null;
        try {
            transaction = dataStore.getTransactionInScope(scope);

        } catch (DataAccessException dae) {
            LOG.warn("Unable to get transaction from database");
        }
        return transaction;
    }
}
