package com.obvoza.pospay.client.commons.exceptions;

/**
 * Unchecked, so a failed write to the terminal can leave methods that declare no exception.
 */
public class TerminalCommunicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept so the log shows why the write to the terminal failed.
     */
    public TerminalCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
