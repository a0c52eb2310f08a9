package com.obvoza.pospay.client.dialog.generic.exceptions;

/**
 * An ECR dialog that could not get its answer.
 */
public class GenericInputRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * For a cancelled dialog, the cause is the InterruptedException of the wait.
     */
    public GenericInputRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
