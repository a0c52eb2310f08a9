package com.obvoza.pospay.client.telium.terminal.terminalCommunication;

/**
 * Told when the terminal acknowledges (ACK, 0x06) or rejects (NAK, 0x15) a frame the ECR sent.
 */
public interface AckHandler {

    /**
     * Takes no arguments, because the bare ACK and NAK bytes carry no data beyond their kind.
     */
    void handleAck();

    void handleNAck();
}
