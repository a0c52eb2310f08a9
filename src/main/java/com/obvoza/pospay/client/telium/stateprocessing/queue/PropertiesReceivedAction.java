/*
 * Passes the terminal's properties response to propertiesReceived on the queue's worker. Handling
 * it therefore never runs on the producer's thread, nor does it overlap another queued action.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.PropertiesResponse;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that hands the terminal's properties to the request service.
 */
public class PropertiesReceivedAction implements ProcessQueueAction {

    private PropertiesResponse response;

    public PropertiesReceivedAction(PropertiesResponse response) {
        this.response = response;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.propertiesReceived(response);
    }
}
