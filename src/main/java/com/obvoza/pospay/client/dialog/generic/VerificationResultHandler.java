package com.obvoza.pospay.client.dialog.generic;

/**
 * Receives the outcome of a verification dialog.
 */
public interface VerificationResultHandler {

    /**
     * verified is true when the cashier confirmed the check.
     */
    void verificationReturned(boolean verified);
}
