package com.obvoza.pospay.client.telium.terminal.terminalCommunication.types;

/**
 * The kind of frame a terminal message came in, from the frame's TYPE byte (the MAN_PACKET_*
 * values of ManisonConstants).
 */
public enum MessageType {

    /**
     * A status message from the terminal (7); every Response comes in one.
     */
    RESPONSE(ManisonConstants.MAN_PACKET_RSP_RS),
    /**
     * A command of the terminal's tunnel to the payment server (8).
     */
    TCP_COMMAND(ManisonConstants.MAN_PACKET_CMD_TCP);

    private final ManisonConstants packetType;

    MessageType(ManisonConstants packetType) {
        this.packetType = packetType;
    }

    /**
     * The message type of a frame's TYPE byte; null for a type the terminal does not send.
     */
    public static MessageType getByPacketType(int type) {
        for (MessageType messageType : values()) {
            if (messageType.packetType.getValue() == type) {
                return messageType;
            }
        }
        // Null, not an exception, so callers must check it before switching on the result, as a
        // switch on null throws.
        return null;
    }
}
