/*
 * Stateless queue action whose run simply calls sendOfflines on the RequestService passed in, with
 * no arguments.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

public class SendOfflines implements ProcessQueueAction {
    public void execute(RequestService requestService) {
        requestService.sendOfflines();
    }
}
