package com.obvoza.pospay.client.telium.terminal.terminalCommunication.util;

/**
 * Helpers for tracing the bytes on the terminal link.
 */
public class CommunicationUtil {

    /**
     * The bytes as upper-case hex pairs separated by spaces, e.g. "02 00 03 06 08 34".
     */
    public String getByteArrayAsHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // No separator goes before the first byte, so there is no leading or trailing space,
            // and an empty array gives "".
            if (hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
