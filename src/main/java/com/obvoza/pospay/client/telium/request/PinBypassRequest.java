package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

/**
 * Tells the terminal that the cashier forces a PIN bypass; it has no payload.
 */
public class PinBypassRequest implements OutgoingRequest {

    @Override
    public byte[] getTLVPack() {
        // Empty payload: the command code alone forces the PIN bypass.
        return new byte[0];
    }

    @Override
    public ManisonConstants getManisonCommandType() {
        return ManisonConstants.MANCMD_PIN_BYPASS;
    }
}
