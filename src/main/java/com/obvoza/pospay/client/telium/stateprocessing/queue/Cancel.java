package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that cancels the running exchange; the current state decides what that means.
 */
public class Cancel implements ProcessQueueAction {

    @Override
    public void execute(RequestService requestService) {
        // Holds no data, so one instance may be queued any number of times.
        requestService.cancel();
    }
}
