package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * The parameters of a server ping.
 */
public class PingRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ping type and acquirer id have no getters; only toString reads them.
     */
    private final int pingType;
    private final int acquirerId;
    private final int timeout;

    /**
     * @param timeout how long to wait for the answer, in milliseconds
     */
    public PingRequest(int pingType, int acquirerId, int timeout) {
        this.pingType = pingType;
        this.acquirerId = acquirerId;
        this.timeout = timeout;
    }

    /**
     * @return how long to wait for the answer, in milliseconds
     */
    public int getTimeout() {
        // Passed through as given; 0 or a negative value gets no default here.
        return timeout;
    }

    @Override
    public String toString() {
        return "PingRequest [pingType=" + pingType + ", acquirerId=" + acquirerId + ", timeout=" + timeout + "]";
    }
}
