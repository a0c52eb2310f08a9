package com.obvoza.pospay.client.core;

/**
 * A service the ECR can cancel while it runs.
 */
public interface Cancellable {

    /**
     * Called while the service runs; how it stops is left to each implementation.
     */
    void cancel();
}
