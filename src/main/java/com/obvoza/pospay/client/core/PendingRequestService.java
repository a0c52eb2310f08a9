package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.PendingRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The core's part of a pending-request run: it takes the oldest pending request off the store,
 * as handled. What a request needs on the terminal (an update for types 0, 6 and 7, a log dump
 * for type 1) is decided and run by the Telium pending-request service; the other types need
 * nothing more on the client.
 */
@Component("pendingRequestService")
public class PendingRequestService implements PospayService {

    private static final Logger LOG = LoggerFactory.getLogger(PendingRequestService.class);

    @Autowired
    private DataStore dataStore;

    @Override
    public Object start(PosPayRequest request) throws TransactionException {
        try {
            // Index 0 is handled as the oldest, so this relies on the store's ordering.
            PendingRequest[] pendingRequests = dataStore.getPendingRequests();
            if (pendingRequests.length == 0) {
                LOG.info("No pending request to handle");
                // The result is 0 whether or not a request was handled.
                return 0;
            }
            PendingRequest pendingRequest = pendingRequests[0];
            LOG.info("Handled pending request " + pendingRequest);
            // A request is deleted only after it is logged. A failed read or delete is reported as
            // a failed transaction.
            dataStore.delete(pendingRequest);
        } catch (DataAccessException e) {
            throw new TransactionFailedException("Failed to handle the pending request", e);
        }
        return 0;
    }

    @Override
    public void stop() throws Exception {
        LOG.debug("PendingRequestService stop()");
    }

    @Override
    public void reset() {
        LOG.debug("PendingRequestService reset()");
    }
}
