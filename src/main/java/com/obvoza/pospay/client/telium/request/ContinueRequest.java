package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

/**
 * Lets a terminal that waits for the ECR go on with the transaction; it has no payload.
 */
public class ContinueRequest implements OutgoingRequest {

    @Override
    public byte[] getTLVPack() {
        // Empty payload: the command code alone lets the waiting terminal go on.
        return new byte[0];
    }

    @Override
    public ManisonConstants getManisonCommandType() {
        return ManisonConstants.MANCMD_CONTINUE;
    }
}
