package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.commons.terminal.CancelStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps the outcome of the ECR's cancel for the running exchange with the terminal: the cancel
 * status answered to the ECR (a CancelStatus value), until the exchange is reset.
 */
@Component
public class TerminalCancelHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TerminalCancelHandler.class);

    /**
     * The status answered for the cancel; null while no cancel has been answered.
     */
    private volatile Integer cancelStatus;

    /**
     * Forgets the cancel, for a new exchange or one the terminal can no longer answer.
     */
    public void reset() {
        cancelStatus = null;
    }

    public void setCancelStatus(int cancelStatus) {
        LOG.info("Cancel answered with status " + cancelStatus);
        // A later answer replaces an earlier one; only reset clears it.
        this.cancelStatus = cancelStatus;
    }

    /**
     * The ECR's cancel and the terminal's answer to it both go through the one state-processing
     * queue, in the order they happened, and the terminal receives a Continue queued after a
     * Cancel after that Cancel. A state handling a Continue therefore never has to wait for a
     * cancel answer, and must not: the answer can only be handled by the queue thread it would
     * block.
     *
     * @return false
     */
    public boolean isWaitingForResponse() {
        return false;
    }

    /**
     * @return true when the cancel was answered as approved
     */
    public boolean isCancelled() {
        // Read once into a local, so the null check and the comparison see the same value even if
        // a reset runs meanwhile.
        Integer status = cancelStatus;
        // Any status other than approved counts as not cancelled.
        return status != null && status == CancelStatus.CANCEL_STATUS_APPROVED.getValue();
    }
}
