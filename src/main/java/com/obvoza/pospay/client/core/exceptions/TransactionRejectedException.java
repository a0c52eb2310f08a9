/*
 * A TransactionException for a refused request; every constructor forwards to
 * TransactionException, which keeps the event id, 0 for the message-only forms.
 */
package com.obvoza.pospay.client.core.exceptions;

/**
 * The request was refused: it is invalid, not allowed now, or declined.
 */
public class TransactionRejectedException extends TransactionException {

    private static final long serialVersionUID = 1L;

    public TransactionRejectedException(String message) {
        super(message);
    }

    public TransactionRejectedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransactionRejectedException(int eventId, String message) {
        super(eventId, message);
    }

    /**
     * The message is taken from the cause's message, or left null when the cause is null.
     */
    public TransactionRejectedException(int eventId, Throwable cause) {
        super(eventId, cause);
    }
}
