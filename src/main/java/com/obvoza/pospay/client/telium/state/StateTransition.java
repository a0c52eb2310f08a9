package com.obvoza.pospay.client.telium.state;

/**
 * Callback a state uses to replace itself as the current state of the request service.
 */
public interface StateTransition {

    /**
     * States call this before queueing follow-up actions, so those actions reach the new state.
     */
    void changeStateTo(RequestState state);
}
