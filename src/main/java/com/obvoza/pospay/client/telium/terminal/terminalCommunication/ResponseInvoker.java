package com.obvoza.pospay.client.telium.terminal.terminalCommunication;

import com.obvoza.pospay.client.telium.response.Response;

/**
 * Acts on the terminal messages of one status code (or group of codes), mostly by queueing a
 * state-processing action; runs on the terminal's reading thread.
 */
public interface ResponseInvoker {

    /**
     * Anything thrown here propagates on the reading thread; some invokers throw TLVException
     * before they queue anything.
     */
    void execute(Response response);
}
