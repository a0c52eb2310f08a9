package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that hands the voice authorization code entered at the ECR to the request service.
 */
public class AuthCodeReturnedAction implements ProcessQueueAction {

    private String authCode;

    public AuthCodeReturnedAction(String authCode) {
        this.authCode = authCode;
    }

    @Override
    public void execute(RequestService requestService) {
        // The code is passed on unchecked. A null or empty value reaches the request service as it
        // is.
        requestService.authCodeReceived(authCode);
    }
}
