package com.obvoza.pospay.client.telium.state;

/**
 * Receiver of StateObserver notifications.
 */
public interface StateObserverListener
{

    /**
     * v is one of the StateObserver codes, such as COMPLETE, ABORTED or RECEIVED_CARDDATA.
     */
    void receiveNotification(int v);
}
