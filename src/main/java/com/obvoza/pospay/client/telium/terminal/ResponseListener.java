package com.obvoza.pospay.client.telium.terminal;

import com.obvoza.pospay.client.telium.response.Response;

/**
 * Told of every status message the terminal sends; called on the terminal's reading thread.
 */
public interface ResponseListener {

    /**
     * Runs on the reading thread itself, so a slow listener holds up the next frame.
     */
    void responseReceived(Response response);
}
