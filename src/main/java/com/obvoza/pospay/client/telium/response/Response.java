package com.obvoza.pospay.client.telium.response;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.MessageType;

/**
 * One message received from the terminal: the status code of its frame (for example 0 for a
 * complete response, 2002 for an event), the payload and the kind of frame it came in.
 */
public class Response {

    /**
     * This is a long because status codes also take negative values, such as the cancel answers -1
     * to -3.
     */
    private final long statusCode;
    private final byte[] data;
    private final MessageType messageType;

    /**
     * The data must not be null; a frame without payload gives an empty array.
     */
    public Response(long statusCode, byte[] data, MessageType messageType) {
        this.statusCode = statusCode;
        this.data = data;
        this.messageType = messageType;
    }

    public long getStatusCode() {
        return statusCode;
    }

    /**
     * This returns the stored array itself, so a caller that changes it changes this response.
     */
    public byte[] getData() {
        return data;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
