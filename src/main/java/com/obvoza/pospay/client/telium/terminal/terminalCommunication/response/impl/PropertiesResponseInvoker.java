/*
 * Turns a properties response from the terminal into a PropertiesResponse built from its raw data,
 * then queues it as a PropertiesReceivedAction for the state processing queue.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.telium.response.PropertiesResponse;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.PropertiesReceivedAction;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PropertiesResponseInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(PropertiesResponseInvoker.class);

    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Override
    public void execute(Response response) {
        LOG.info("Execute in PropertiesResponseInvoker");
        // Parsing runs on the calling thread with no catch, so anything the PropertiesResponse
        // constructor throws reaches the caller and nothing is queued.
        PropertiesResponse propertiesResponse = new PropertiesResponse(response.getData());
        stateProcessingQueue.putProcessQueueAction(new PropertiesReceivedAction(propertiesResponse));
    }
}
