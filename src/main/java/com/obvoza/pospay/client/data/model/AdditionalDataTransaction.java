package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * Links an additional-data request to its completion state. The store finds it by the id of its
 * request; its id is given by the store on the first save.
 */
public class AdditionalDataTransaction implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * No getter; the flag is only written and shown by toString.
     */
    private boolean complete;
    private ServerRequest request;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public ServerRequest getRequest() {
        return request;
    }

    public void setRequest(ServerRequest request) {
        this.request = request;
    }

    @Override
    public String toString() {
        // Prints only the request's id, and null while no request is set.
        return "AdditionalDataTransaction [id=" + id + ", complete=" + complete + ", requestId="
                + (request == null ? null : request.getId()) + "]";
    }
}
