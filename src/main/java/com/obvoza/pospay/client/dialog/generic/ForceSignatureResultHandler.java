package com.obvoza.pospay.client.dialog.generic;

import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.ForceSignatureVerificationReturned;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Hands the cashier's answer to the PIN-bypass (force signature) dialog to the state machine,
 * through the state queue.
 */
@Component
public class ForceSignatureResultHandler implements VerificationResultHandler {

    @Autowired
    @Qualifier("stateProcessingQueue")
    private StateProcessingQueue stateProcessingQueue;

    @Override
    public void verificationReturned(boolean verified) {
        // The dialog runs on a thread of its own, so the answer is queued for the state machine
        // instead of being acted on here.
        stateProcessingQueue.putProcessQueueAction(new ForceSignatureVerificationReturned(verified));
    }
}
