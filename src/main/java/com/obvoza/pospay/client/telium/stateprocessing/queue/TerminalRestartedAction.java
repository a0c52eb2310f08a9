package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action for a terminal that sent a command the client does not know, taken as a restart
 * of the terminal: whatever exchange was running is lost on its side.
 */
public class TerminalRestartedAction implements ProcessQueueAction {

    /**
     * Queued like any other action, so it runs only after the actions already waiting behind the
     * lost exchange.
     */
    @Override
    public void execute(RequestService requestService) {
        // Back to ready from any state; a service waiting for the exchange is notified.
        requestService.reset();
    }
}
