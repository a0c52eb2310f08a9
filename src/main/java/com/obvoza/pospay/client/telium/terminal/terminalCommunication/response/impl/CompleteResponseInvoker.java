/*
 * Handles a complete response from the terminal. It first asks the service controller to cancel
 * any open input dialog, then hands the response to the state processing queue as a
 * HandleCompleteResponse action, so the cancel is requested before the queued handling can run.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.core.ServiceController;
import com.obvoza.pospay.client.core.exceptions.ServiceNotRunningException;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleCompleteResponse;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CompleteResponseInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(CompleteResponseInvoker.class);

    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Autowired
    private ServiceController serviceController;

    @Override
    @SuppressWarnings("squid:S1166")
    public void execute(Response response) {
        try {
            LOG.info("Cancelling input dialog");
            serviceController.cancelInput();
        } catch (ServiceNotRunningException e) {
            LOG.error("Could not cancel input dialog " + e.getMessage());
        }
        stateProcessingQueue.putProcessQueueAction(new HandleCompleteResponse(response));
    }
}
