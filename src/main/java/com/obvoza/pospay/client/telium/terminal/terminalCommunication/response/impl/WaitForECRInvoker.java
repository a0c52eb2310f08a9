/*
 * Tells the state processing that the terminal is waiting for the ECR. It reads nothing from the
 * response, so the same kind of action is queued whatever the payload holds.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.WaitForECRAction;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Queues a WaitForECRAction when the terminal pauses for the ECR (status 2001); the payload is
 * not used.
 */
@Service
public class WaitForECRInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(WaitForECRInvoker.class);

    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Override
    public void execute(Response response) {
        LOG.info("Terminal is waiting for the ECR");
        // A new action object is made for each message, so two 2001 messages queue two separate
        // actions.
        stateProcessingQueue.putProcessQueueAction(new WaitForECRAction());
    }
}
