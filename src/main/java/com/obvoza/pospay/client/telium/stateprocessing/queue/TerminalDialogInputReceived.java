/*
 * Moves the text typed on the terminal from the producing thread to the queue's worker, which
 * hands it unchanged, null or empty included, to terminalDialogInputReceived.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action for text the cardholder entered on the terminal (status 2076).
 */
public class TerminalDialogInputReceived implements ProcessQueueAction {

    private final String input;

    public TerminalDialogInputReceived(String input) {
        this.input = input;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.terminalDialogInputReceived(input);
    }
}
