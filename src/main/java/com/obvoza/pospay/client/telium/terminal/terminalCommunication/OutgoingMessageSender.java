package com.obvoza.pospay.client.telium.terminal.terminalCommunication;

/**
 * Writes bytes that are already framed to the terminal. Failures surface as the unchecked
 * TerminalCommunicationException.
 */
public interface OutgoingMessageSender {

    /**
     * Writes one request frame.
     */
    void sendMessage(byte[] request);

    /**
     * Writes the bare ACK byte that answers a frame from the terminal.
     */
    void sendAck();

    /**
     * Writes one frame that answers a request of the terminal.
     */
    void sendResponse(byte[] response);
}
