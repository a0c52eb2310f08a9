package com.obvoza.pospay.client.events;

/**
 * Sends numbered events to the ECR.
 */
public interface EventDispatcher {

    /**
     * Sends the event with its standard text.
     */
    void fireEvent(int id);

    /**
     * Sends the event with the given text instead of the standard one.
     */
    void fireEvent(int id, String text);

    /**
     * Sends the event with its standard text filled in with the arguments.
     */
    void fireEvent(int id, Object[] args);

    /**
     * Frees an ECR caller that waits for the final event of a run that ended abnormally.
     */
    void releaseFinalEvent();
}
