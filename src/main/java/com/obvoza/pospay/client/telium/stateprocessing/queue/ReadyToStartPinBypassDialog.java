package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action telling the request service that the terminal asks for the PIN, so the PIN bypass
 * dialog may be offered.
 */
public class ReadyToStartPinBypassDialog implements ProcessQueueAction {

    @Override
    public void execute(RequestService requestService) {
        // Carries no terminal data, only the signal that the dialog may now be offered.
        requestService.readyToStartPinBypassDialog();
    }
}
