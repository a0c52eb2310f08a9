package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

/**
 * Asks the terminal to ping the payment server; it has no payload. The answer is status 2004
 * (reached) or 2005 (not reached).
 */
public class PingServerRequest implements OutgoingRequest {

    @Override
    public byte[] getTLVPack() {
        // Empty payload; the terminal answers with status 2004 or 2005.
        return new byte[0];
    }

    @Override
    public ManisonConstants getManisonCommandType() {
        return ManisonConstants.MANCMD_PING_SERVER;
    }
}
