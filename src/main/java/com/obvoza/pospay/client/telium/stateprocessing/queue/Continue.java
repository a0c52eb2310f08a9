/*
 * Holds the additional data and card extension data captured when it was built. Once the queue's
 * worker reaches it, behind any earlier actions, it passes both, in that order, to the request
 * service's moveAlong.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

import no.pospay.common.additionaldata.AdditionalData;

/**
 * Queue action that moves a paused transaction along with the data gathered while it waited.
 */
public class Continue implements ProcessQueueAction {

    /**
     * Set only by the constructor and passed on as given; nothing here checks for null.
     */
    private AdditionalData additionalData;
    private CardExtensionData cardExtensionData;

    public Continue(AdditionalData additionalData, CardExtensionData cardExtensionData) {
        this.additionalData = additionalData;
        this.cardExtensionData = cardExtensionData;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.moveAlong(additionalData, cardExtensionData);
    }
}
