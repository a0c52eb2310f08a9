/*
 * Holds a prepared TMSConnectionRequest and passes it to startTMSConnection on the queue's worker.
 * Because the worker runs one action at a time, the connection starts only after the actions
 * queued before it have finished.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.request.TMSConnectionRequest;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that has the terminal connect to its management system.
 */
public class StartTMSConnectionAction implements ProcessQueueAction {

    private TMSConnectionRequest request;

    public StartTMSConnectionAction(TMSConnectionRequest request) {
        this.request = request;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.startTMSConnection(request);
    }
}
