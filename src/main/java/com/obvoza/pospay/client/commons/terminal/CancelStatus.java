package com.obvoza.pospay.client.commons.terminal;

/**
 * The answer given to the ECR for a cancel that is settled without the terminal.
 */
public enum CancelStatus {

    /**
     * These values are the codes the ECR receives, so don't renumber them.
     */
    CANCEL_STATUS_APPROVED(0),
    NOTHING_TO_CANCEL(1);

    private final int value;

    CancelStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
