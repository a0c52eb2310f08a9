package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * The server's answer, stored on a transaction. A ping answer may carry a pending request the
 * server wants this client to run.
 */
public class ServerResponse implements Serializable {

    /**
     * The version is fixed because a response is serialized together with the transaction that
     * holds it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null when the answer carries no pending request.
     */
    private PendingRequest pendingRequest;

    /**
     * @return the pending request the server announced, or null
     */
    public PendingRequest getPendingRequest() {
        return pendingRequest;
    }

    public void setPendingRequest(PendingRequest pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [pendingRequest=" + pendingRequest + "]";
    }
}
