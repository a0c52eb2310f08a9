package com.obvoza.pospay.client.core.exceptions;

/**
 * The ECR cancelled the request before the service finished it.
 */
public class CancelledRequestException extends TransactionException {

    private static final long serialVersionUID = 1L;

    public CancelledRequestException(String message) {
        // The event id is 0, so the caller reports it with its own generic event.
        super(message);
    }
}
