package com.obvoza.pospay.client.telium.state;

/**
 * Thrown by a state for an operation it does not expect. It is unchecked, because the state
 * methods declare nothing; the state processing queue logs it and goes on.
 */
public class UnsupportedStateOperationException extends UnsupportedOperationException {

    private static final long serialVersionUID = 1L;

    public UnsupportedStateOperationException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the logged stack trace shows the failure behind the unsupported
     * operation.
     */
    public UnsupportedStateOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
