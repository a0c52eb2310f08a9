package com.obvoza.pospay.client.telium.state;

/**
 * Thrown when a state is asked for its value before one was set. It extends the JDK exception of
 * the same name, so code catching that one also catches this.
 */
public class IllegalStateException extends java.lang.IllegalStateException {

    private static final long serialVersionUID = 1L;

    /**
     * Within this package, the simple name IllegalStateException means this class, not the JDK
     * one.
     */
    public IllegalStateException(String message) {
        super(message);
    }
}
