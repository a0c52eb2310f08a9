package com.obvoza.pospay.client.telium.state;

/**
 * Receiver of StateObserver notifications.
 */
public interface StateObserverListener
{

    /**
     * state is one of the StateObserver codes, such as COMPLETE, ABORTED or RECEIVED_CARDDATA.
     */
    void receiveNotification(int state);
}
