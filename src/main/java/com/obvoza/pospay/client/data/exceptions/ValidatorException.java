package com.obvoza.pospay.client.data.exceptions;

/**
 * Manually entered card data that cannot be turned into a valid track: a malformed PAN or expiry
 * date, a PAN no card issuer covers, or a card that fails the issuer's checks.
 */
public class ValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, since a rule failed rather than an operation.
     */
    public ValidatorException(String message) {
        super(message);
    }
}
