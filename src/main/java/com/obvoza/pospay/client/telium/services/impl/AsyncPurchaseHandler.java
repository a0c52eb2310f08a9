/*
 * Runs the embedded async purchase service and lets a caller block until it reports completion or
 * a timeout passes. The request must be stored with prepareAsyncTransaction before
 * startAsyncPayment, which hands it to the runner together with this object as listener.
 * waitForEmbeddedServiceToFinnish and serviceComplete share a lock and the running flag: the
 * waiter sleeps while the flag is set, and completion clears it and notifies. Card-data
 * notifications cancel a running service, while other notifications clean up scoped transactions
 * when no current transaction can be read.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.AsyncPurchaseService;
import com.obvoza.pospay.client.core.EmbeddedServiceRunner;
import com.obvoza.pospay.client.core.ServiceListener;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.events.DefaultEventDispatcher;
import com.obvoza.pospay.client.telium.state.StateObserver;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Abort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AsyncPurchaseHandler implements ServiceListener {

	private static final Logger LOG = LoggerFactory
			.getLogger(AsyncPurchaseHandler.class);

    @Autowired
    AsyncPurchaseService asyncPurchaseService;

    @Autowired
    private EmbeddedServiceRunner embeddedServiceRunner;

    @Autowired
    public DataStore dataStore;

    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Autowired
    public DefaultEventDispatcher eventDispatcher;

    /**
     * Used as milliseconds for Object.wait, so 30000 caps the wait at 30 seconds, while 0 waits
     * until notified with no limit.
     */
    @Value("${timeout.asyncTransaction}")
    protected int timeout;

    /**
     * Stays null until prepareAsyncTransaction is called, and is then passed to the runner as is.
     */
    private PosPayRequest currentRequest;

    /**
     * Guards the wait and notify handshake between the waiting caller and serviceComplete.
     */
    protected final Object waitForEmbeddedServiceLock = new Object();

    /**
     * Set only after a successful start, and cleared by cancelEmbeddedService or serviceComplete.
     */
    private boolean embeddedServiceRunning = false;

    /**
     * Recorded by the waiter and read in serviceComplete to decide whether to queue an Abort.
     */
    private boolean isComplete;
    
    public boolean isEmbeddedServiceRunning() {
        return embeddedServiceRunning;
    }
    
    public void prepareAsyncTransaction(PosPayRequest request) {
        currentRequest = request;
    }
    
    public void startAsyncPayment() {
        LOG.info("Starting async purchase!");

        if (asyncPurchaseService.isAsyncPaymentEnabled()) {
            LOG.debug("Async purchase is enabled. Trying to start service.");
            // Passing this as the listener lets the runner report back through serviceComplete.
            boolean serviceStarted = embeddedServiceRunner.start(asyncPurchaseService, currentRequest, this);
            if (serviceStarted) {
                LOG.info("Embedded async purchase service successfully started.");
                // A failed start leaves the flag false, so a later wait returns at once.
                embeddedServiceRunning = true;
            } else {
                LOG.warn("Embedded async purchase service failed to start. Async purchase will not be available.");
            }
        } else {
            LOG.warn("Async Payment is disabled. Probably due to configuration failure. Please call support");
            // event: async payment service disabled
            eventDispatcher.fireEvent(204);
        }
    }

    public void waitForEmbeddedServiceToFinnish(boolean isComplete) {
        // Stored before waiting so a completion arriving during the wait sees the caller's value.
        this.isComplete = isComplete;
        try {
            synchronized (waitForEmbeddedServiceLock) {
                // A service that completed before this wait begins has already cleared the flag.
                if (embeddedServiceRunning) {
                    // Returns on notify, on timeout, or on a spurious wakeup. No loop rechecks the
                    // flag, so one wakeup ends the wait.
                    waitForEmbeddedServiceLock.wait(timeout);
                }
                LOG.debug("Wait unlocked");
            }
        } catch (InterruptedException e) {
            LOG.error("Interrupted while waiting for embedded service", e);
        }
    }

    @Override
    public void handleNotifications(int state) {
        // Card data received cancels the embedded service if it is running; a failed cancel aborts
        // the card transaction instead.
        if (state == StateObserver.RECEIVED_CARDDATA) {
            if (isEmbeddedServiceRunning()) {
                try {
                    cancelEmbeddedService();
                } catch (Exception e) {
                    LOG.debug("Cancel not allowed by MobilePay. Aborting card transaction..");
                    stateProcessingQueue.putProcessQueueAction(new Abort());
                }
            }
        } else {
            // For any other state, cleanup runs when no current transaction exists, including when
            // reading it fails.
            Transaction transaction = getTransaction();
            if (transaction == null) {
                handleDatabaseCleanup();
            }
        }
    }

    @Override
    public void cancelEmbeddedService() throws Exception {
        // If the runner throws, the flag stays set and the exception goes to the caller.
        embeddedServiceRunner.cancel();
        embeddedServiceRunning = false;
    }

    public void cancel() {
        LOG.info("Timed out, cancelling async purchase..");
        // The timed-out mark is set before the cancel request.
        asyncPurchaseService.setTimedOut();
        asyncPurchaseService.cancel();
    }

    @Override
    public void serviceComplete(final boolean result) {
        LOG.debug("Embedded service is done. Result: " + result);
        // Example: if the waiter passed false and the service reports true, an Abort is queued. If
        // the service reports false, nothing is queued whatever the waiter passed.
        if (!isComplete && result) {
            LOG.debug("We did not complete. Abort.");
            stateProcessingQueue.putProcessQueueAction(new Abort());
        }
        LOG.debug("Unlocking embedded service lock. Stop waiting for embedded service..");
        synchronized (waitForEmbeddedServiceLock) {
            // Clearing the flag under the lock means a waiter that arrives afterwards skips
            // waiting instead of sleeping until the timeout.
            embeddedServiceRunning = false;
            waitForEmbeddedServiceLock.notify();
        }
    }

    private void handleDatabaseCleanup() {
        // A failed read counts as an absent transaction, so nothing is deleted then.
        Transaction myntsdi = getTransactionInScope("myntsdi");
        Transaction async = getTransactionInScope("async");

        if (myntsdi != null && async != null) {
            // Only a finished, unapproved transaction in this scope is deleted, and only when both
            // scoped transactions exist.
            if (myntsdi.isCompleted() && !myntsdi.isApproved()) {
                LOG.debug("Trying to delete transaction: " + myntsdi.toString());
                deleteTransaction(myntsdi);
            }

        }
    }

    private void deleteTransaction(Transaction transaction) {
        try {
            // Delete failures are logged and swallowed, so notification handling goes on.
            dataStore.delete(transaction);
        } catch (DataAccessException e) {
            LOG.error("Unable to delete transaction");
        }
    }

    private Transaction getTransactionInScope(String scope) {
        try {
            return dataStore.getTransactionInScope(scope);
        } catch (DataAccessException e) {
            return null;
        }
    }

    private Transaction getTransaction() {
        Transaction transaction;
        try {
            transaction = dataStore.getTransaction();
        } catch (DataAccessException e) {
            transaction = null;
        }
        return transaction;
    }
}
