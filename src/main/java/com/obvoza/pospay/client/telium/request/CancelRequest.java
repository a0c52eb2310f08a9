package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

/**
 * Asks the terminal to cancel what it is doing; it has no payload. The terminal answers with
 * status -1 (cancelled) or -2 (refused), or, with the new cancel response, with status -3 and
 * TLV CANCEL_RESPONSE.
 */
public class CancelRequest implements OutgoingRequest {

    @Override
    public byte[] getTLVPack() {
        // The cancel carries no payload, so an empty array goes out and the command code alone
        // tells the terminal to stop.
        return new byte[0];
    }

    @Override
    public ManisonConstants getManisonCommandType() {
        return ManisonConstants.MANCMD_CANCEL;
    }
}
