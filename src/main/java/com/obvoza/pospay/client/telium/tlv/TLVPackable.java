package com.obvoza.pospay.client.telium.tlv;

/**
 * Supplies the payload of a message sent to the terminal.
 */
public interface TLVPackable {

    /**
     * The packed TLV payload; requests without data return an empty array, never null.
     */
    byte[] getTLVPack();
}
