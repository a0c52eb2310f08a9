package com.obvoza.pospay.client.core.exceptions;

/**
 * An operation needs a running service and none runs.
 */
public class ServiceNotRunningException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceNotRunningException(String message) {
        // This is not a TransactionException, so it carries no event id for the ECR.
        super(message);
    }
}
