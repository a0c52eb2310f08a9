package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

import no.pospay.common.additionaldata.AdditionalData;

/**
 * Queue action that has the terminal-waiting state build and send the additional data; the data
 * and the expiry date may be null.
 */
public class AddAdditionalData implements ProcessQueueAction {

    private int multiMerchantId;
    private boolean isOnline;
    private AdditionalData additionalData;
    private String expireDate;

    /**
     * Nothing is checked here. Null data, a null expiry date and any merchant id are stored as
     * given.
     */
    public AddAdditionalData(int multiMerchantId, boolean isOnline, AdditionalData additionalData, String expireDate) {
        this.multiMerchantId = multiMerchantId;
        this.isOnline = isOnline;
        this.additionalData = additionalData;
        this.expireDate = expireDate;
    }

    @Override
    public void execute(RequestService requestService) {
        // Runs later on the queue worker, with the values exactly as they were at construction.
        requestService.addAdditionalData(multiMerchantId, isOnline, additionalData, expireDate);
    }
}
