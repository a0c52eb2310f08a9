package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.telium.state.StateObserver;
import com.obvoza.pospay.client.telium.state.StateObserverListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs one asynchronous purchase service on a thread of its own, beside the card transaction that
 * the ECR's service thread runs. While it runs, the card transaction's state notifications are
 * passed to the listener, and its end is reported with {@link ServiceListener#serviceComplete}.
 */
@Component
public class EmbeddedServiceRunner {

    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedServiceRunner.class);

    @Autowired
    private StateObserver<StateObserverListener> stateObserver;

    /**
     * Guarded by this. It is non-null exactly while a service's thread runs, so at most one
     * embedded service runs at a time.
     */
    private AsyncPurchaseService runningService;

    /**
     * Starts the service unless one is running already.
     *
     * @return true when the service was started
     */
    public synchronized boolean start(final AsyncPurchaseService service, final PosPayRequest request,
            final ServiceListener listener) {
        if (runningService != null) {
            LOG.warn("An embedded service is running already, not starting another one");
            return false;
        }
        runningService = service;
        // Reset here, not on the new thread, so a cancel right after start is not undone.
        service.reset();
        // The card transaction's notifications (card data received, complete) tell the listener
        // when the embedded payment is no longer wanted.
        final StateObserverListener notificationForwarder = listener::handleNotifications;
        // Registered before the thread starts, so notifications sent while the service is still
        // starting are forwarded too.
        stateObserver.register(notificationForwarder);

        Thread thread = new Thread(() -> run(service, request, listener, notificationForwarder),
                "embedded-" + service.getClass().getSimpleName());
        // A payment left waiting must not keep the client from exiting.
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void run(AsyncPurchaseService service, PosPayRequest request, ServiceListener listener,
            StateObserverListener notificationForwarder) {
        boolean paid = false;
        try {
            // A null or non-Boolean result counts as not paid.
            paid = Boolean.TRUE.equals(service.start(request));
            LOG.info("Embedded service ended, paid: " + paid);
        } catch (TransactionException e) {
            LOG.warn("Embedded service failed", e);
        } catch (RuntimeException e) {
            LOG.error("Embedded service failed unexpectedly", e);
        } finally {
            // Deregistered before the runner is freed, so this run's forwarder is gone before a
            // next start registers its own.
            stateObserver.deregister(notificationForwarder);
            synchronized (this) {
                runningService = null;
            }
        }
        // Reported after the runner is free again, so the listener may start the next payment.
        listener.serviceComplete(paid);
    }

    /**
     * Asks the running service to give up its payment; without a running service there is
     * nothing to do.
     *
     * @throws Exception when the service refuses, for example because the customer has paid
     */
    public void cancel() throws Exception {
        AsyncPurchaseService service;
        // Read under the lock but stopped outside it, so a slow or throwing stop never blocks
        // start or the run's cleanup.
        synchronized (this) {
            service = runningService;
        }
        if (service == null) {
            LOG.debug("No embedded service running, nothing to cancel");
            return;
        }
        LOG.info("Cancelling the embedded service");
        // Whatever stop throws goes to the caller unchanged.
        service.stop();
    }
}
