package com.obvoza.pospay.client.exceptions;

/**
 * The payment server could not be reached or gave no usable answer. It is not a
 * TransactionException: callers handle a failed exchange apart from a refused transaction.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The underlying failure is kept as the cause for callers to log.
     */
    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
