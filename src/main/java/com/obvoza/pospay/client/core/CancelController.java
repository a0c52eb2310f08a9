package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The one switch for the ECR's cancel. A service allows cancelling when it starts; a cancel then
 * marks the run cancelled, tells the registered services and queues a Cancel, through which the
 * current state of the terminal exchange cancels whatever the terminal is doing.
 */
@Component
public class CancelController {

    private static final Logger LOG = LoggerFactory.getLogger(CancelController.class);

    /**
     * Copy-on-write lets cancel walk the list while another thread registers, without locking or a
     * ConcurrentModificationException.
     */
    private final List<Cancellable> services = new CopyOnWriteArrayList<>();

    @Autowired
    @Qualifier("stateProcessingQueue")
    private StateProcessingQueue stateProcessingQueue;

    @Autowired
    private TerminalCancelHandler terminalCancelHandler;

    private volatile boolean allowed;

    private volatile boolean cancelled;

    public void register(Cancellable service) {
        services.add(service);
    }

    /**
     * Allowing cancel starts a new run: the cancel of an earlier run is forgotten.
     */
    public void setAllowed(boolean allowed) {
        if (allowed) {
            // The cancelled flag is cleared before allowed is set. A cancel accepted once allowed
            // is true therefore stays recorded instead of being wiped by this reset. Disallowing
            // keeps the flag, so the outcome can still be read.
            cancelled = false;
            terminalCancelHandler.reset();
        }
        this.allowed = allowed;
    }

    /**
     * @return true once a service has allowed cancelling, that is once a service has started
     */
    public boolean isAllowed() {
        return allowed;
    }

    /**
     * @return true when the ECR cancelled the current run
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancels the running service on the ECR's request. Only the running service has anything
     * to stop, so every registered one is told.
     */
    public void cancel() {
        // A cancel before any service starts is dropped, not kept for the next run.
        if (!allowed) {
            LOG.info("Cancel ignored, no service has started");
            return;
        }
        LOG.info("Cancel requested by the ECR");
        // The flag is set before the services are told, so a service that checks isCancelled while
        // cancelling sees true.
        cancelled = true;
        for (Cancellable service : services) {
            service.cancel();
        }
        // The Cancel is queued last, so the state thread handles the terminal side after every
        // service has been told.
        stateProcessingQueue.putProcessQueueAction(new Cancel());
    }
}
