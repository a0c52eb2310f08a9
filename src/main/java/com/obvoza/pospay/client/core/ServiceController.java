package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.core.exceptions.ServiceNotRunningException;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Looks after the running services on behalf of the ECR: closes an ECR dialog that is no longer
 * wanted, and notes whether a pending-request run has been scheduled.
 */
@Component
public class ServiceController {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceController.class);

    @Autowired
    private GenericInputRequestFactory genericInputRequestFactory;

    @Autowired
    private CancelController cancelController;

    /**
     * Only written here. It is volatile so the latest value is visible to other threads without a
     * lock.
     */
    private volatile boolean pendingRequestServiceScheduled;

    public void setPendingRequestServiceScheduled(boolean pendingRequestServiceScheduled) {
        LOG.debug("Pending request service scheduled: " + pendingRequestServiceScheduled);
        this.pendingRequestServiceScheduled = pendingRequestServiceScheduled;
    }

    /**
     * Closes the open ECR dialog, if any, without an answer: the terminal has finished the
     * transaction, so the question no longer matters.
     *
     * @throws ServiceNotRunningException when no service has started, so no dialog can be open
     */
    public void cancelInput() throws ServiceNotRunningException {
        // isAllowed is taken as the sign that a service has started.
        if (!cancelController.isAllowed()) {
            throw new ServiceNotRunningException("No service has been started");
        }
        // Without an open dialog there is no question to close.
        if (genericInputRequestFactory.isWaitingForAnswer()) {
            LOG.info("Closing the open ECR dialog");
            // A null answer ends the dialog. ForceSignatureHandler and SignatureHandler both read
            // null as no answer and report nothing or a rejection.
            genericInputRequestFactory.answer(null);
        }
    }
}
