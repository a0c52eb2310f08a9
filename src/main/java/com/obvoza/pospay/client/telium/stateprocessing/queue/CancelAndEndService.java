/*
 * Built by the terminal link when its connection fails while an exchange is running, then run
 * later on the queue's worker, which passes that failure on to the request service's
 * cancelAndEndService.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

import java.io.IOException;

/**
 * Queue action for a terminal link lost during an exchange.
 */
public class CancelAndEndService implements ProcessQueueAction {

    /**
     * The IOException from the failed read or send; a TerminalCommunicationException from the link
     * arrives here wrapped in a new IOException.
     */
    private final IOException cause;

    public CancelAndEndService(IOException cause) {
        this.cause = cause;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.cancelAndEndService(cause);
    }
}
