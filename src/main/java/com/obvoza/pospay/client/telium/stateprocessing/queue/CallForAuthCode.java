package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action for a terminal that asks for a voice authorisation code (status 2054); the
 * phone number to call may be null.
 */
public class CallForAuthCode implements ProcessQueueAction {

    private final String phoneNumber;

    public CallForAuthCode(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void execute(RequestService requestService) {
        // A null phone number is passed on unchanged, because this action does no check of its
        // own.
        requestService.callForAuthCode(phoneNumber);
    }
}
