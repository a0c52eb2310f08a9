package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action for a terminal that waits for the ECR (status 2001).
 */
public class WaitForECRAction implements ProcessQueueAction {

    @Override
    public void execute(RequestService requestService) {
        // Carries no payload, only the fact that status 2001 arrived.
        requestService.waitForECR();
    }
}
