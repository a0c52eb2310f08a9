package com.obvoza.pospay.client.core.exceptions;

/**
 * A service could not carry out its transaction. It carries the id of the event that reports the
 * failure to the ECR; 0 when the thrower named none, which the callers report with their own
 * generic event.
 */
public class TransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 0 means the thrower named no event.
     */
    private final int eventId;

    public TransactionException(String message) {
        this(0, message, null);
    }

    public TransactionException(String message, Throwable cause) {
        this(0, message, cause);
    }

    public TransactionException(int eventId, String message) {
        this(eventId, message, null);
    }

    public TransactionException(int eventId, Throwable cause) {
        // The cause's message becomes this message. A null cause gives a null message.
        this(eventId, cause == null ? null : cause.getMessage(), cause);
    }

    public TransactionException(int eventId, String message, Throwable cause) {
        super(message, cause);
        this.eventId = eventId;
    }

    public int getEventId() {
        return eventId;
    }
}
