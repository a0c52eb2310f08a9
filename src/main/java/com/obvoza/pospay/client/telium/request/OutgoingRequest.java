package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;
import com.obvoza.pospay.client.telium.tlv.TLVPackable;

/**
 * A message the ECR sends to the terminal with MyntTerminal.sendRequest: the command code and the
 * TLV payload.
 */
public interface OutgoingRequest extends TLVPackable {

    /**
     * The command code; getTLVPack from TLVPackable gives the payload sent with it.
     */
    ManisonConstants getManisonCommandType();
}
