/*
 * Parses the card data payload into a CardDataResponse and queues it. When the parse fails with a
 * track format or TLV error, it logs the error and queues a Cancel instead, so a bad payload still
 * leads to one queued action rather than an exception on the reading thread.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.services.TrackFormatException;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.telium.stateprocessing.queue.CarddataReceived;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;
import com.obvoza.pospay.client.telium.tlv.TLVException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Queues the card data the terminal read (status 2003) as CarddataReceived. Data that cannot be
 * parsed cancels the exchange, as EventInvoker does for bad events.
 */
@Service
public class CarddataInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(CarddataInvoker.class);

    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Override
    public void execute(Response response) {
        try {
            // Only TrackFormatException and TLVException are caught here; any other exception from
            // the parse or from putProcessQueueAction leaves execute uncaught.
            CardDataResponse cardDataResponse = new CardDataResponse(response.getData());
            stateProcessingQueue.putProcessQueueAction(new CarddataReceived(cardDataResponse));
        } catch (TrackFormatException | TLVException e) {
            LOG.error("Could not parse card data", e);
            // The Cancel goes into the queue in place of the card data, and the caught exception
            // is not rethrown.
            stateProcessingQueue.putProcessQueueAction(new Cancel());
        }
    }
}
