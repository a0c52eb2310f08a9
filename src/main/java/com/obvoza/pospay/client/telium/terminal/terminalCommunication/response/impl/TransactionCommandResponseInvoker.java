package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleResponse;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Queues the terminal's answer to a command (status -1 accepted, -2 refused), for example to a
 * cancel, as a HandleResponse.
 */
@Service
public class TransactionCommandResponseInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionCommandResponseInvoker.class);

    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Override
    public void execute(Response response) {
        // Logged before CompleteResponse is built, so the status appears even when parsing throws.
        // Here -1 and -2 are not told apart; both are queued as HandleResponse.
        LOG.info("Terminal answered command with status " + response.getStatusCode());
        // Parsed on the calling thread, as PropertiesResponseInvoker does, so a malformed payload
        // throws here before anything is queued.
        stateProcessingQueue.putProcessQueueAction(new HandleResponse(new CompleteResponse(response)));
    }
}
