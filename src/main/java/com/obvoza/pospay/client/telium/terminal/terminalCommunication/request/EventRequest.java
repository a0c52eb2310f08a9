package com.obvoza.pospay.client.telium.terminal.terminalCommunication.request;

import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.tlv.TLVException;
import com.obvoza.pospay.client.telium.util.ByteHelper;

import org.jpos.iso.ISOException;
import org.jpos.tlv.TLVList;

/**
 * A terminal event (status 2002) in its TLV form, used with strictTLVEncoding: EVENT_ID (4 bytes,
 * the terminal's event code) and the optional EVENT_TEXT. TerminalEvent reads the raw form.
 */
public class EventRequest {

    private final ByteHelper byteHelper = new ByteHelper();

    private final int eventId;
    private final String eventText;

    /**
     * Throws TLVException when the data is not TLV or has no EVENT_ID.
     */
    public EventRequest(byte[] data) {
        // An ISOException from unpacking is wrapped in the unchecked TLVException, so callers need
        // no checked handling.
        TLVList tlv = new TLVList();
        try {
            tlv.unpack(data);
        } catch (ISOException e) {
            throw new TLVException("Could not parse TLV data of terminal event", e);
        }
        // getValue is null when a tag is absent: EVENT_ID is required, while EVENT_TEXT is not.
        byte[] id = tlv.getValue(TLVTag.EVENT_ID.getId());
        if (id == null) {
            throw new TLVException("Terminal event without " + TLVTag.EVENT_ID);
        }
        // The id is read as unsigned big-endian, so four bytes FF FF FF FE give -2 as an int.
        this.eventId = byteHelper.getIntFromBytes(id);
        // A missing EVENT_TEXT becomes "" rather than null.
        this.eventText = getText(tlv.getValue(TLVTag.EVENT_TEXT.getId()));
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * The event's text; empty when the terminal sent none.
     */
    public String getEventText() {
        return eventText;
    }

    /**
     * Text tags may be NUL-padded, so the text ends at the first NUL byte.
     */
    private String getText(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Counting stops at the first NUL or at the end, so 41 42 00 00 gives "AB" and unpadded
        // text keeps every byte.
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return byteHelper.getCharsetString(bytes, length);
    }
}
