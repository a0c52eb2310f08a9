/*
 * Wraps the terminal's cancel answer in a CompleteResponse on the reading thread and queues it for
 * the state processing to act on; the approval flag is read here only for the log line.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleCancelResponse;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Queues the terminal's answer to a cancel in the new form (status -3, approved when TLV
 * CANCEL_RESPONSE is 0) as a HandleCancelResponse.
 */
@Service
public class CancelResponseInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(CancelResponseInvoker.class);

    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Override
    public void execute(Response response) {
        // This is built before the queue call, so if building it throws, the exception leaves
        // execute and nothing is queued.
        CompleteResponse completeResponse = new CompleteResponse(response);
        LOG.info("Terminal answered cancel, approved: " + completeResponse.isCancelApproved());
        stateProcessingQueue.putProcessQueueAction(new HandleCancelResponse(completeResponse));
    }
}
