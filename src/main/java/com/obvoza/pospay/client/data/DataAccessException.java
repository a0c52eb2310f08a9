package com.obvoza.pospay.client.data;

/**
 * A failure to read or write the data store. It is checked, so every caller decides what a store
 * failure means for its flow.
 */
public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as the IOException of a failed write, for the log.
     */
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
