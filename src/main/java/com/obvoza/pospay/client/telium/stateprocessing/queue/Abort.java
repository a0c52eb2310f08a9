/*
 * Queue action with no state: running it just tells the given RequestService to abort.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

public class Abort implements ProcessQueueAction {
    public void execute(RequestService requestService) {
        requestService.abort();
    }
}
