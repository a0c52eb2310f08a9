package org.jpos.tlv;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jpos.iso.ISOException;

/**
 * Replacement of the jPOS TLVList (jPOS is AGPL and is not used): an ordered list of BER-TLV
 * elements with int tags. Parsing and encoding are handed on to com.payneteasy:ber-tlv; filler
 * bytes 0x00 and 0xFF before the data and trailing 0x00 padding are skipped.
 */
public class TLVList {

    private final List<TLVMsg> tags = new ArrayList<>();

    public void unpack(byte[] buf) throws ISOException {
        int start = 0;
        int end = buf.length;
        while (start < end && (buf[start] == 0x00 || buf[start] == (byte) 0xFF)) {
            start++;
        }
        while (end > start && buf[end - 1] == 0x00) {
            end--;
        }
        if (start == end) {
            return;
        }
        try {
            for (BerTlv tlv : new BerTlvParser().parse(buf, start, end - start).getList()) {
                int tag = 0;
                for (byte b : tlv.getTag().bytes) {
                    tag = (tag << 8) | (b & 0xFF);
                }
                tags.add(new TLVMsg(tag, tlv.isPrimitive() ? tlv.getBytesValue() : new byte[0]));
            }
        } catch (RuntimeException e) {
            throw new ISOException("Invalid TLV data", e);
        }
    }

    public void append(int tag, byte[] value) {
        tags.add(new TLVMsg(tag, value));
    }

    /**
     * The value is hexadecimal text, two digits a byte.
     */
    public void append(int tag, String hexValue) {
        try {
            append(tag, Hex.decodeHex(hexValue));
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Not a hex value: " + hexValue, e);
        }
    }

    public byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLVMsg msg : tags) {
            out.writeBytes(msg.getTLV());
        }
        return out.toByteArray();
    }

    public boolean hasTag(int tag) {
        return find(tag) != null;
    }

    public byte[] getValue(int tag) {
        TLVMsg msg = find(tag);
        return msg == null ? null : msg.getValue();
    }

    public void deleteByTag(int tag) {
        tags.removeIf(msg -> msg.getTag() == tag);
    }

    public Enumeration<TLVMsg> elements() {
        return Collections.enumeration(new ArrayList<>(tags));
    }

    private TLVMsg find(int tag) {
        for (TLVMsg msg : tags) {
            if (msg.getTag() == tag) {
                return msg;
            }
        }
        return null;
    }
}
