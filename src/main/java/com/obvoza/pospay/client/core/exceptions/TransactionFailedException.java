/*
 * A TransactionException for a transaction stopped by a technical or processing failure; each
 * constructor hands its arguments unchanged to the matching TransactionException constructor.
 */
package com.obvoza.pospay.client.core.exceptions;

/**
 * A technical or processing failure stopped the transaction.
 */
public class TransactionFailedException extends TransactionException {

    private static final long serialVersionUID = 1L;

    public TransactionFailedException(String message) {
        super(message);
    }

    public TransactionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With an event id, callers report that event to the ECR instead of their own generic one.
     */
    public TransactionFailedException(int eventId, String message) {
        super(eventId, message);
    }

    public TransactionFailedException(int eventId, String message, Throwable cause) {
        super(eventId, message, cause);
    }
}
