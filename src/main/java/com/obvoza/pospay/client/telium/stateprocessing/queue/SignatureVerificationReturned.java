/*
 * Carries the cashier's verdict, true when the signature was accepted, to the queue's worker.
 * There it is passed unchanged to signatureVerificationReturned, behind any actions queued
 * earlier.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action carrying the outcome of the cashier's signature check.
 */
public class SignatureVerificationReturned implements ProcessQueueAction {

    private final boolean verified;

    public SignatureVerificationReturned(boolean verified) {
        this.verified = verified;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.signatureVerificationReturned(verified);
    }
}
