package com.obvoza.pospay.client.telium.stateprocessing.exceptions;

/**
 * Unchecked wrapper for a failure inside a state method, which declares no exceptions; typically
 * a data store error. It is thrown on the state processing queue's worker, which logs it.
 */
public class StateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept, so the worker's log entry shows the original stack trace.
     */
    public StateException(String message, Throwable cause) {
        super(message, cause);
    }
}
