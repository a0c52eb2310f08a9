package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * A job left for the next pending-request run, by the server or by this client. The type is this
 * client's numbering (1 LOG, 5 done at once, 0, 6 and 7 terminal update); the id is given by the
 * store, so a lower id is an older request.
 */
public class PendingRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not final: 0 until the store gives it on save through setId.
     */
    private long id;
    private final int type;
    /**
     * No getter for this or data; only toString reads them.
     */
    private final long serverRequestId;
    private final String data;

    /**
     * @param serverRequestId the server's id of the request, -1 when this client made it
     * @param data the request's parameters, null when it has none
     */
    public PendingRequest(int type, long serverRequestId, String data) {
        this.type = type;
        this.serverRequestId = serverRequestId;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "PendingRequest [id=" + id + ", type=" + type + ", serverRequestId=" + serverRequestId
                + ", data=" + data + "]";
    }
}
