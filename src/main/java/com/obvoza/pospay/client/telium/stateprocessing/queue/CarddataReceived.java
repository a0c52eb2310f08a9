/*
 * Carries the parsed card data from the producing thread to the queue's worker, where execute
 * hands it to carddataReceived on the request service. A RuntimeException from that call is logged
 * by the queue, and the actions behind it still run.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action for card data read by the terminal (status 2003).
 */
public class CarddataReceived implements ProcessQueueAction {

    private final CardDataResponse cardDataResponse;

    public CarddataReceived(CardDataResponse cardDataResponse) {
        this.cardDataResponse = cardDataResponse;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.carddataReceived(cardDataResponse);
    }
}
