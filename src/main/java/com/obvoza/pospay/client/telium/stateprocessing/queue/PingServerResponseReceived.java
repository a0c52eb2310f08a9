package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action for the outcome of a server ping by the terminal (status 2004 or 2005).
 */
public class PingServerResponseReceived implements ProcessQueueAction {

    private final boolean pinged;

    public PingServerResponseReceived(boolean pinged) {
        this.pinged = pinged;
    }

    @Override
    public void execute(RequestService requestService) {
        // Only the flag is passed on; which of the two statuses produced it is not kept.
        requestService.pingServerResponseReceived(pinged);
    }
}
