/*
 * Carries the send-offlines Manison command with an empty TLV payload, so the command type is the
 * whole message. Each call returns a new zero-length array.
 */
package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;
import com.obvoza.pospay.client.telium.tlv.TLVPackable;

public class SendOfflinesRequest implements OutgoingRequest, TLVPackable {

    @Override
    public byte[] getTLVPack()
    {
        return new byte[0];
    }

    @Override
    public ManisonConstants getManisonCommandType()
    {
        return ManisonConstants.MANCMD_SEND_OFFLINES;
    }
}
