package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that starts the check of a transaction the terminal holds for the ECR's
 * confirmation.
 */
public class VerifyTransaction implements ProcessQueueAction {

    private CompleteResponse response;

    public VerifyTransaction(CompleteResponse response) {
        this.response = response;
    }

    @Override
    public void execute(RequestService requestService) {
        // The held response is passed on unchanged, and the check itself is left to the request
        // service.
        requestService.verifyTransaction(response);
    }
}
