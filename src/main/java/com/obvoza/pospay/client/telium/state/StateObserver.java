package com.obvoza.pospay.client.telium.state;

/**
 * Observer for state notifications; notifyListener takes one of the constants below.
 */
public interface StateObserver<T>
{

    /**
     * Codes passed to notifyListener to say what the listener should do.
     */
    public static final int COMPLETE = 0;
    public static final int ABORTED = 1;
    public static final int RECEIVED_CARDDATA = 2;

    /**
     * Adds a listener that will receive notifyListener calls.
     */
    public void register(T listener);

    public void deregister(T listener);

    /**
     * Notify listeners that it should do something. The int type is to define
     * what should be done!
     * 
     * @param type
     */
    public void notifyListener(int type);
}
