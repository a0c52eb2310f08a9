package com.obvoza.pospay.client.dialog.generic;

import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.SignatureVerificationReturned;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Hands the cashier's signature check to the state machine. It goes through the state queue,
 * because the dialog runs on a thread of its own.
 */
@Component
public class SignatureResultHandler implements VerificationResultHandler {

    /**
     * This is the queue bean named stateProcessingQueue, the same name the force-signature handler
     * uses.
     */
    @Autowired
    @Qualifier("stateProcessingQueue")
    private StateProcessingQueue stateProcessingQueue;

    @Override
    public void verificationReturned(boolean verified) {
        // This action type differs from the force-signature answer, so the state machine can tell
        // the two dialogs apart.
        stateProcessingQueue.putProcessQueueAction(new SignatureVerificationReturned(verified));
    }
}
