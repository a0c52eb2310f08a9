package com.obvoza.pospay.client.telium.request;

/**
 * Checks a transaction before it is sent to the terminal.
 */
public interface RequestValidator {

    /**
     * True when the request may be sent; false when a rule is broken.
     */
    boolean validate(TransactionCommand request);
}
