package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that hands the terminal's complete response to the request service. It is built
 * either from the raw terminal message or from a response a state queues again for its successor.
 */
public class HandleCompleteResponse implements ProcessQueueAction {

    /**
     * Exactly one of these is set by the constructor that was used; execute derives
     * completeResponse from response when only the raw message is held.
     */
    private Response response;
    private CompleteResponse completeResponse;

    /**
     * The message is parsed only when the action runs, so bad data fails on the queue's worker
     * and not on the terminal reader thread.
     */
    public HandleCompleteResponse(Response response) {
        this.response = response;
    }

    public HandleCompleteResponse(CompleteResponse completeResponse) {
        this.completeResponse = completeResponse;
    }

    @Override
    public void execute(RequestService requestService) {
        if (completeResponse == null) {
            // This constructor keeps the raw message, whose status code the states read.
            completeResponse = new CompleteResponse(response);
        }
        // A parsing failure thrown above stops here, and the queue logs it and goes on with the
        // next action.
        requestService.handleCompleteResponse(completeResponse);
    }
}
