/*
 * Wraps one transaction command and, when the queue's worker reaches it, hands it to the request
 * service's sendRequest. A RuntimeException there is logged by the queue, and the actions behind
 * it still run.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.request.TransactionCommand;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that starts a transaction on the terminal.
 */
public class SendRequest implements ProcessQueueAction {

    private TransactionCommand request;

    public SendRequest(TransactionCommand request) {
        this.request = request;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.sendRequest(request);
    }
}
