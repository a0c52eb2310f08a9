package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

/**
 * The ECR's answer to a transaction that waits for confirmation (status 2006, e.g. after a
 * signature check): MANCMD_PROCEED to complete it, MANCMD_ABORT to abort it. It has no payload.
 */
public class ConfirmRequest implements OutgoingRequest {

    /**
     * True sends MANCMD_PROCEED and false sends MANCMD_ABORT; the payload stays empty either way.
     */
    private final boolean proceed;

    public ConfirmRequest(boolean proceed) {
        this.proceed = proceed;
    }

    @Override
    public byte[] getTLVPack() {
        return new byte[0];
    }

    @Override
    public ManisonConstants getManisonCommandType() {
        // One class serves both answers, so the flag alone picks the command code.
        return proceed ? ManisonConstants.MANCMD_PROCEED : ManisonConstants.MANCMD_ABORT;
    }
}
