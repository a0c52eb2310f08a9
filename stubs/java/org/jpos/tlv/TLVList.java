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
 * elements with int tags. Each element is parsed and encoded by com.payneteasy:ber-tlv; filler
 * bytes 0x00 and 0xFF before a tag, and so trailing 0x00 padding, are skipped.
 */
public class TLVList {

    private final List<TLVMsg> tags = new ArrayList<>();

    public void unpack(byte[] buf) throws ISOException {
        BerTlvParser parser = new BerTlvParser();
        int pos = 0;
        while (true) {
            while (pos < buf.length && (buf[pos] == 0x00 || buf[pos] == (byte) 0xFF)) {
                pos++;
            }
            if (pos == buf.length) {
                return;
            }
            int end = elementEnd(buf, pos);
            try {
                BerTlv tlv = parser.parseConstructed(buf, pos, end - pos);
                int tag = 0;
                for (byte b : tlv.getTag().bytes) {
                    tag = (tag << 8) | (b & 0xFF);
                }
                // A constructed element keeps an empty value in this stub, unlike jPOS, which
                // keeps its value bytes.
                tags.add(new TLVMsg(tag, tlv.isPrimitive() ? tlv.getBytesValue() : new byte[0]));
            } catch (RuntimeException e) {
                throw new ISOException("Invalid TLV element at " + pos, e);
            }
            pos = end;
        }
    }

    /**
     * The end of the element that starts at pos, read from its BER tag and length bytes.
     */
    private static int elementEnd(byte[] buf, int pos) throws ISOException {
        int i = pos + 1;
        if ((buf[pos] & 0x1F) == 0x1F) {
            while (i < buf.length && (buf[i] & 0x80) != 0) {
                i++;
            }
            i++;
        }
        if (i >= buf.length) {
            throw new ISOException("TLV tag without length at " + pos);
        }
        int length = buf[i] & 0xFF;
        i++;
        if (length > 0x80) {
            int count = length & 0x7F;
            length = 0;
            for (int n = 0; n < count && i < buf.length; n++, i++) {
                length = (length << 8) | (buf[i] & 0xFF);
            }
        }
        if (i + length > buf.length) {
            throw new ISOException("TLV length past the end of the data at " + pos);
        }
        return i + length;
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
