/*
 * Keeps a CompleteResponse that the producer has already built and passes it to
 * handleCancelResponse on the queue's worker. Unlike HandleCompleteResponse, it never parses a raw
 * message itself, so a parse error surfaces where the action was built.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action for the terminal's answer to a cancel (status -3).
 */
public class HandleCancelResponse implements ProcessQueueAction {

    private final CompleteResponse completeResponse;

    public HandleCancelResponse(CompleteResponse completeResponse) {
        this.completeResponse = completeResponse;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.handleCancelResponse(completeResponse);
    }
}
