package com.obvoza.pospay.client.core.exceptions;

/**
 * The terminal completed the transaction but the client could not record the completion, so the
 * transaction has to be reversed.
 */
public class TransactionCompletionException extends TransactionException {

    private static final long serialVersionUID = 1L;

    public TransactionCompletionException(String message) {
        // The event id is 0, so callers report it with their generic event.
        super(message);
    }

    public TransactionCompletionException(String message, Throwable cause) {
        super(message, cause);
    }
}
