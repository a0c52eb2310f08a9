package com.obvoza.pospay.client.exceptions;

/**
 * An internal failure of the client, for example while building a track from a keyed-in PAN.
 */
public class InternalException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Takes a message only; there is no cause to chain.
     */
    public InternalException(String message) {
        super(message);
    }
}
