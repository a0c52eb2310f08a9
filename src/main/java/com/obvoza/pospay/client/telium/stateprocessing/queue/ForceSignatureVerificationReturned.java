/*
 * Carries the cashier's yes-or-no choice from the producing thread to the queue's worker, where
 * execute passes it unchanged to forceSignatureVerificationReturned on the request service.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action carrying whether the cashier forced signature instead of PIN.
 */
public class ForceSignatureVerificationReturned implements ProcessQueueAction {

    private final boolean forced;

    public ForceSignatureVerificationReturned(boolean forced) {
        this.forced = forced;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.forceSignatureVerificationReturned(forced);
    }
}
