/*
 * Keeps a CompleteResponse already built by the producer and passes it to handleResponse. The
 * worker runs one action at a time, so this answer is handled only after everything queued before
 * it has finished.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action for the terminal's answer to a command (status -1 accepted, -2 refused).
 */
public class HandleResponse implements ProcessQueueAction {

    private final CompleteResponse completeResponse;

    public HandleResponse(CompleteResponse completeResponse) {
        this.completeResponse = completeResponse;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.handleResponse(completeResponse);
    }
}
