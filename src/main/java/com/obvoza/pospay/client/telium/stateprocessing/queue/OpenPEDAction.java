package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.request.OpenPEDRequest;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that opens the PIN entry device before the amount is known.
 */
public class OpenPEDAction implements ProcessQueueAction {

    /**
     * A new request is built on every run, so no request object is shared between runs.
     */
    @Override
    public void execute(RequestService requestService) {
        // Amount 0: the amount is not known yet, as when OpenPEDState reopens the device.
        requestService.sendRequest(new OpenPEDRequest(0));
    }
}
