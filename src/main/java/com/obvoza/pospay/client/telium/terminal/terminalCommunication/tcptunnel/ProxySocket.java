package com.obvoza.pospay.client.telium.terminal.terminalCommunication.tcptunnel;

/**
 * The ECR end of the terminal's TCP tunnel to the payment server (the MANCMD_TCP_* commands).
 * Failures surface as the unchecked ProxyException.
 */
public interface ProxySocket {

    /**
     * Opens the connection to the server; true when it is open.
     */
    boolean connect();

    void disconnect();

    /**
     * This reports the current state; a true from an earlier connect does not guarantee the link
     * is still open.
     */
    boolean isConnected();

    /**
     * Sends the terminal's bytes to the server.
     */
    void sendData(byte[] dataToSend);

    /**
     * Hands out at most the given number of the bytes received from the server; null when none
     * are waiting.
     */
    byte[] receiveData(int maximumBytesToReceive);

    /**
     * Waits at most the given time for bytes from the server; true when some arrived.
     */
    boolean waitForData(int timeoutInMillis);
}
