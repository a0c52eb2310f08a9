package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that closes an open PIN bypass dialog at the ECR.
 */
public class ClosePinBypassDialog implements ProcessQueueAction {

    @Override
    public void execute(RequestService requestService) {
        // Carries no data and runs in queue order with the actions around it.
        requestService.closePinBypassDialog();
    }
}
