package com.obvoza.pospay.client.dialog.generic;

import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;

/**
 * A question put to the ECR.
 */
public interface GenericInputRequest {

    /**
     * Asks the question and blocks until the ECR answers.
     *
     * @return the answer as a String, or null when the dialog ended without one
     * @throws GenericInputRequestException when the waiting thread is interrupted
     */
    Object execute() throws GenericInputRequestException;
}
