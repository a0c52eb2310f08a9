package com.obvoza.pospay.client.telium.stateprocessing;

import com.obvoza.pospay.client.telium.RequestService;

/**
 * One step for the request service. The producer captures its data in the constructor; the
 * state processing queue later runs execute on its worker thread, which makes one call on the
 * request service.
 */
public interface ProcessQueueAction {

    /**
     * Runs only on the queue's worker thread, one action at a time.
     */
    void execute(RequestService requestService);
}
