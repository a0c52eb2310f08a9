package org.jpos.tlv;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvBuilder;

import java.math.BigInteger;

/**
 * Replacement of the jPOS TLVMsg (jPOS is AGPL and is not used): one BER-TLV element with an int
 * tag; the encoding is handed on to com.payneteasy:ber-tlv.
 */
public class TLVMsg {

    private final int tag;
    private final byte[] value;

    public TLVMsg(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * The tag in its minimal big-endian bytes, a BER definite length and the value.
     */
    public byte[] getTLV() {
        return new BerTlvBuilder().addBytes(new BerTag(tagBytes(tag)), value == null ? new byte[0] : value).buildArray();
    }

    static byte[] tagBytes(int tag) {
        byte[] bytes = BigInteger.valueOf(tag & 0xFFFFFFFFL).toByteArray();
        int start = 0;
        while (start < bytes.length - 1 && bytes[start] == 0) {
            start++;
        }
        byte[] result = new byte[bytes.length - start];
        System.arraycopy(bytes, start, result, 0, result.length);
        return result;
    }
}
