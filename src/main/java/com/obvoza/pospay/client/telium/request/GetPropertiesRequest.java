package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

/**
 * Asks the terminal for its properties; it has no payload. The answer is status 2067 (a
 * PropertiesResponse).
 */
public class GetPropertiesRequest implements OutgoingRequest {

    @Override
    public byte[] getTLVPack() {
        // Empty payload; the answer comes back separately as status 2067.
        return new byte[0];
    }

    @Override
    public ManisonConstants getManisonCommandType() {
        return ManisonConstants.MANCMD_GET_PROPERTIES;
    }
}
