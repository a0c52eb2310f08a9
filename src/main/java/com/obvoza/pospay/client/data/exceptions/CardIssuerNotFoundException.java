package com.obvoza.pospay.client.data.exceptions;

/**
 * The card of a request has no known card issuer, so its limits cannot be checked.
 */
public class CardIssuerNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is kept.
     */
    public CardIssuerNotFoundException(String message) {
        super(message);
    }
}
