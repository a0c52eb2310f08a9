package com.obvoza.pospay.client.services;

/**
 * Card track data that does not have the expected format, e.g. an illegal start sentinel.
 */
public class TrackFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception, so callers that parse track data must catch or declare it.
     */
    public TrackFormatException(String message) {
        super(message);
    }
}
