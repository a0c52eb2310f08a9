package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that has the terminal ping the payment server.
 */
public class PingRequestAction implements ProcessQueueAction {

    /**
     * Carries no data. The outcome of the ping arrives separately, as a PingServerResponseReceived
     * action.
     */
    @Override
    public void execute(RequestService requestService) {
        // The request service builds the ping request itself and ignores this argument.
        requestService.pingServer(null);
    }
}
