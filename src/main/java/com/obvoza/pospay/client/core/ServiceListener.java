package com.obvoza.pospay.client.core;

/**
 * Listens to a service that an {@link EmbeddedServiceRunner} runs beside the card transaction.
 */
public interface ServiceListener {

    /**
     * Passes on a state notification of the card transaction while the embedded service runs:
     * 0 complete, 1 aborted, 2 card data received.
     */
    void handleNotifications(int state);

    /**
     * Cancels the embedded service.
     *
     * @throws Exception when the embedded service refuses the cancel
     */
    void cancelEmbeddedService() throws Exception;

    /**
     * The embedded service has ended.
     *
     * @param result true when it took the payment
     */
    void serviceComplete(boolean result);
}
