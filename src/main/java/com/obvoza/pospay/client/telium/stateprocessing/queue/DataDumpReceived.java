/*
 * Takes one terminal file response to the queue's worker, which passes it to the request service's
 * dataDumpReceived. A dump that arrives in several pieces becomes several actions, run in the
 * order they were queued.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.response.TerminalFileResponse;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action for one piece of a data dump (status 2063).
 */
public class DataDumpReceived implements ProcessQueueAction {

    private final TerminalFileResponse fileResponse;

    public DataDumpReceived(TerminalFileResponse fileResponse) {
        this.fileResponse = fileResponse;
    }

    @Override
    public void execute(RequestService requestService) {
        requestService.dataDumpReceived(fileResponse);
    }
}
