package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

/**
 * The ECR's answer to a request the terminal made, such as the auth code after a call for
 * authorisation. It carries the payload and, when given, the command code to send it with.
 */
public class TerminalRequestResponse {

    private final byte[] data;
    private final ManisonConstants command;

    public TerminalRequestResponse(byte[] data, ManisonConstants command) {
        // The caller's array is stored, not copied, so later writes to it change this answer's
        // payload.
        this.data = data;
        this.command = command;
    }

    /**
     * An answer without its own command code; it goes out under the code of the request it
     * answers.
     */
    public TerminalRequestResponse(byte[] data) {
        this(data, null);
    }

    /**
     * This returns the stored array itself, and writing into it alters the answer.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Null when the answer has no command code of its own.
     */
    public ManisonConstants getCommand() {
        return command;
    }
}
