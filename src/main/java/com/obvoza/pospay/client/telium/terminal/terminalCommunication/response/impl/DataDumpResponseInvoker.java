/*
 * Wraps each piece of a data dump that the terminal sends in a TerminalFileResponse and queues it
 * as its own action. No state is kept here between pieces, so each message stands alone.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.response.TerminalFileResponse;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.DataDumpReceived;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Queues one piece of a data dump (status 2063) as DataDumpReceived.
 */
@Service
public class DataDumpResponseInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(DataDumpResponseInvoker.class);

    /**
     * Spring fills this field with the bean named stateProcessingQueue; in an instance made with
     * new it stays null, and execute would then throw.
     */
    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Override
    public void execute(Response response) {
        // Parsed on the calling thread, so a malformed payload throws before anything is queued.
        stateProcessingQueue.putProcessQueueAction(new DataDumpReceived(new TerminalFileResponse(response.getData())));
    }
}
