/*
 * Queue action that keeps one request and, when run, passes it to
 * RequestService.stopReadCardQuietly.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

public class StopReadCardQuietly implements ProcessQueueAction {

    private PosPayRequest request = null;

    public StopReadCardQuietly(PosPayRequest request) {
        this.request = request;
    }

    /**
     * Leaves request null, and execute still passes it on to stopReadCardQuietly as null.
     */
    public StopReadCardQuietly() {
    }

    public void execute(RequestService requestService) {
        requestService.stopReadCardQuietly(request);
    }
}
