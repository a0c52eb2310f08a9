/*
 * Turns the terminal's ping result into a boolean and queues it; the result is carried only in the
 * status code, and the payload is never read.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.PingServerResponseReceived;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Queues the outcome of a server ping by the terminal: status 2004 reached, 2005 not reached.
 */
@Service
public class PingResponseInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(PingResponseInvoker.class);

    /**
     * Spring fills this field with the bean named stateProcessingQueue.
     */
    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Override
    public void execute(Response response) {
        // Any status other than MANCMD_RESPONSE_PING_OK counts as failed, so a status routed here
        // that is neither 2004 nor 2005 is also reported as not reached.
        boolean pinged = response.getStatusCode() == ManisonConstants.MANCMD_RESPONSE_PING_OK.getValue();
        LOG.info("Terminal ping of the server " + (pinged ? "succeeded" : "failed"));
        stateProcessingQueue.putProcessQueueAction(new PingServerResponseReceived(pinged));
    }
}
