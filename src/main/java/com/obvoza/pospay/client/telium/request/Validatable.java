package com.obvoza.pospay.client.telium.request;

/**
 * A request that can check its own data before it is packed and sent.
 */
public interface Validatable {

    /**
     * This is checked before packing; false means the request must not be sent.
     */
    boolean isValid();
}
