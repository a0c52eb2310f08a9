package com.obvoza.pospay.client.telium.terminal.terminalCommunication.tcptunnel;

/**
 * Unchecked failure of the terminal's tunnel to the payment server.
 */
public class ProxyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * RuntimeException(Throwable) takes cause.toString() as this exception's message.
     */
    public ProxyException(Throwable cause) {
        super(cause);
    }
}
