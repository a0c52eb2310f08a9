package com.obvoza.pospay.client.dialog.generic;

/**
 * A verification the cashier makes through an ECR dialog, such as checking the signature.
 */
public interface VerificationHandler {

    /**
     * Runs the dialog and reports its outcome to the handler's VerificationResultHandler. It blocks,
     * so callers run it on a thread of its own.
     */
    void verify();
}
