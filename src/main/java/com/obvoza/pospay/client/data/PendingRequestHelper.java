package com.obvoza.pospay.client.data;

import com.obvoza.pospay.client.data.model.PendingRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores pending requests for a later pending-request run.
 * <p>
 * The types given here are the server's numbering, and the server numbers LOG (the terminal data
 * dump) 2, while the pending-request run reads LOG as 1 (TeliumPendingRequestService). The type is
 * therefore mapped on the way in: server type 2 is stored as 1, so that a LOG request created here
 * (TeliumPendingRequestService.createPendingRequest(SERVER_TYPE_LOG)) is dumped on the next run;
 * every other type is stored as it is.
 */
@Component
public class PendingRequestHelper {

    private static final Logger LOG = LoggerFactory.getLogger(PendingRequestHelper.class);

    /**
     * The server's numbering of LOG; the stored numbering is TYPE_LOG.
     */
    private static final int SERVER_TYPE_LOG = 2;
    private static final int TYPE_LOG = 1;

    @Autowired
    private DataStore dataStore;

    /**
     * @param serverType the request type in the server's numbering
     * @param serverRequestId the server's id of the request, -1 when this client makes it
     * @param data the request's parameters, null when it has none
     * @return the stored request
     */
    public PendingRequest createPendingRequest(int serverType, long serverRequestId, String data)
            throws DataAccessException {
        // Example: server type 2 is stored as 1, while type 5 stays 5.
        int type = serverType == SERVER_TYPE_LOG ? TYPE_LOG : serverType;
        PendingRequest pendingRequest = new PendingRequest(type, serverRequestId, data);
        // Saving gives the returned object its id.
        dataStore.save(pendingRequest);
        LOG.debug("Stored " + pendingRequest);
        return pendingRequest;
    }
}
