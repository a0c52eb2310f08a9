package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

/**
 * Tells the terminal's manager application to connect to its terminal management system for
 * updates; it has no payload.
 */
public class TMSConnectionRequest implements ManimanCommand {

    @Override
    public byte[] getTLVPack() {
        // Empty payload; because this is a ManimanCommand, it goes to the manager application.
        return new byte[0];
    }

    @Override
    public ManisonConstants getManisonCommandType() {
        return ManisonConstants.MANCMD_START_TMS_CONNECTION;
    }
}
