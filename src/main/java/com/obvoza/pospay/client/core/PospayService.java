package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;

/**
 * A service the ECR can run. The caller resets the service, then starts it with the ECR's
 * request; start returns when the service has finished.
 */
public interface PospayService {

    /**
     * Runs the service for the request.
     *
     * @return the outcome of the service
     * @throws TransactionException when the service could not carry out the request
     */
    Object start(PosPayRequest request) throws TransactionException;

    /**
     * Asks a running service to end early. It may be called from another thread while start
     * blocks, and throws when the service refuses.
     */
    void stop() throws Exception;

    /**
     * Readies the service for its next start.
     */
    void reset();
}
