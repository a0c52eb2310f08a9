package com.obvoza.pospay.client.servercommunication.sdi;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.IsoValue;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.FieldParseInfo;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.springframework.stereotype.Component;

/**
 * Reads and writes SDI messages, the ISO 8583 messages exchanged with the payment server: an ASCII
 * MTI, a binary bitmap and the fields below as ASCII text. The encoding is done by j8583; callers
 * see the message as an {@link ISOMsg} whose fields are plain text.
 *
 * <pre>
 * field  content                                   form
 *   2    PAN                                       LLVAR  ..19
 *   3    processing code (2-digit code + "0000")   n 6
 *   4    amount, minor units (total)               n 12
 *  11    STAN                                      n 6
 *  12    local time hhmmss                         n 6
 *  13    local date MMdd                           n 4
 *  14    card expiry YYMM                          n 4
 *  37    retrieval reference number (RRN)          an 12
 *  38    authorization code                        an 6
 *  39    response code                             an 2
 *  41    terminal id                               an 8
 *  42    merchant id                               an 15
 *  44    P44: id(2) length(2) value, repeated:     LLVAR  ..99
 *          01 pre-auth id, 02 card token, 03 card owner id, 04 response text
 *  48    P48 additional data (AdditionalDataFormatHandler text);
 *          in a 0810 the pending request type       LLLVAR ..999
 *  49    currency code                             n 3
 *  54    additional amount, minor units            n 12
 *          (cashback in a 0200/09, balance in a 0210/31)
 *
 * MTI: 0100/0110 pre-authorization, 0200/0210 financial, 0220/0230 financial advice,
 *      0400/0410 reversal, 0800/0810 ping. A reply's MTI is the request's MTI + 10.
 * Processing codes: 00 purchase, late debit, close pre-auth (P44 01 = pre-auth id);
 *      01 withdrawal; 02 pre-auth adjust (0100, P44 01); 04 verification; 09 purchase with
 *      cashback (field 54 = cashback); 12 gift card activation and void activation; 20 return and
 *      late credit; 21 deposit; 30 pre-authorization (0100) and its delete (0400, P44 01);
 *      31 balance; 46 loyalty cash (0220). A reversal (0400) names its original by field 37.
 * Response codes: 00 approved, 01 refer to card issuer, 14 invalid card number, 25 original not
 *      found, 51 insufficient funds, 54 expired card.
 * </pre>
 */
@Component
public class SDIMessageFormatter {

    /**
     * A single-byte charset keeps every byte of P48, which ServerAccess builds in the same
     * charset.
     */
    private static final String ENCODING = "ISO-8859-1";

    /** The field table above: j8583 type and (maximum) length of each field. */
    private static final Map<Integer, SdiField> FIELDS;

    /** Every MTI the client or the server sends; j8583 needs a parse guide per message type. */
    private static final int[] MESSAGE_TYPES = {
            0x0100, 0x0110, 0x0200, 0x0210, 0x0220, 0x0230, 0x0400, 0x0410, 0x0800, 0x0810};

    static {
        // This table decides both sides. format rejects any field not in it, and parse copies only
        // these fields.
        Map<Integer, SdiField> fields = new LinkedHashMap<>();
        fields.put(2, new SdiField(IsoType.LLVAR, 19));
        fields.put(3, new SdiField(IsoType.NUMERIC, 6));
        fields.put(4, new SdiField(IsoType.NUMERIC, 12));
        fields.put(11, new SdiField(IsoType.NUMERIC, 6));
        fields.put(12, new SdiField(IsoType.NUMERIC, 6));
        fields.put(13, new SdiField(IsoType.NUMERIC, 4));
        fields.put(14, new SdiField(IsoType.NUMERIC, 4));
        fields.put(37, new SdiField(IsoType.ALPHA, 12));
        fields.put(38, new SdiField(IsoType.ALPHA, 6));
        fields.put(39, new SdiField(IsoType.ALPHA, 2));
        fields.put(41, new SdiField(IsoType.ALPHA, 8));
        fields.put(42, new SdiField(IsoType.ALPHA, 15));
        fields.put(44, new SdiField(IsoType.LLVAR, 99));
        fields.put(48, new SdiField(IsoType.LLLVAR, 999));
        fields.put(49, new SdiField(IsoType.NUMERIC, 3));
        fields.put(54, new SdiField(IsoType.NUMERIC, 12));
        FIELDS = Collections.unmodifiableMap(fields);
    }

    private final MessageFactory<IsoMessage> messageFactory = new MessageFactory<>();

    public SDIMessageFormatter() {
        Map<Integer, FieldParseInfo> parseGuide = new LinkedHashMap<>();
        for (Map.Entry<Integer, SdiField> field : FIELDS.entrySet()) {
            IsoType type = field.getValue().type;
            // A length is given only for fixed-length types; variable-length fields take theirs
            // from the LL or LLL prefix.
            FieldParseInfo info = FieldParseInfo.getInstance(type, type.needsLength() ? field.getValue().length : 0,
                    ENCODING, false);
            info.setForceStringDecoding(true);
            parseGuide.put(field.getKey(), info);
        }
        // The bitmap is 8 raw bytes rather than 16 hex characters, and both sides must use the
        // same form.
        messageFactory.setUseBinaryBitmap(true);
        messageFactory.setCharacterEncoding(ENCODING);
        messageFactory.setForceStringEncoding(true);
        for (int type : MESSAGE_TYPES) {
            // Every listed type gets the same guide. parseMessage returns null for a type without
            // one, which parse reports as an unknown message type.
            messageFactory.setParseMap(type, parseGuide);
        }
    }

    /**
     * Reads one SDI message (without the 2-byte length header the terminal puts in front).
     */
    public ISOMsg parse(byte[] data) throws ISOException {
        IsoMessage isoMessage;
        try {
            // Offset 0 means the data starts directly with the MTI, with no header in front.
            isoMessage = messageFactory.parseMessage(data, 0);
        } catch (ParseException | UnsupportedEncodingException | RuntimeException e) {
            // j8583 reports short or garbled input with runtime exceptions as well.
            throw new ISOException("Invalid SDI message: " + e.getMessage(), e);
        }
        if (isoMessage == null) {
            throw new ISOException("Invalid SDI message: unknown message type");
        }
        ISOMsg message = new ISOMsg();
        // The type is stored as a hexadecimal int, so printing it in hex restores the MTI digits,
        // e.g. 0x0210 gives "0210".
        message.setMTI(String.format("%04x", isoMessage.getType()));
        for (int field : FIELDS.keySet()) {
            if (isoMessage.hasField(field)) {
                // toString gives numeric fields back with their leading zeros.
                message.set(field, isoMessage.getField(field).toString());
            }
        }
        return message;
    }

    /**
     * Writes one SDI message; numeric fields are zero-padded to their length.
     */
    public byte[] format(ISOMsg message) throws ISOException {
        IsoMessage isoMessage = new IsoMessage();
        isoMessage.setBinaryBitmap(true);
        isoMessage.setCharacterEncoding(ENCODING);
        isoMessage.setForceStringEncoding(true);
        try {
            // The MTI digits are read as hex to match the type ints above, e.g. "0200" gives
            // 0x0200.
            isoMessage.setType(Integer.parseInt(message.getMTI(), 16));
            // Field 1 is the bitmap, so the scan starts at 2. Fields above 64 are never in the
            // table and are rejected.
            for (int field = 2; field <= 128; field++) {
                if (!message.hasField(field)) {
                    continue;
                }
                SdiField sdiField = FIELDS.get(field);
                if (sdiField == null) {
                    throw new ISOException("Field " + field + " is not an SDI field");
                }
                String value = message.getString(field);
                // Checked here because j8583 would cut a long fixed-length value without a word.
                if (value.length() > sdiField.length) {
                    throw new ISOException("Field " + field + " is longer than " + sdiField.length + ": " + value);
                }
                // Only digits are allowed, so a sign or decimal point, as in "-5", is rejected.
                if (sdiField.type == IsoType.NUMERIC && !value.matches("\\d*")) {
                    throw new ISOException("Field " + field + " is not numeric: " + value);
                }
                isoMessage.setField(field, new IsoValue<>(sdiField.type, value,
                        sdiField.type.needsLength() ? sdiField.length : value.length()));
            }
            // The output starts with the MTI and has no length header, matching parse.
            return isoMessage.writeData();
        } catch (RuntimeException e) {
            // A missing or non-hexadecimal MTI.
            throw new ISOException("Cannot write SDI message: " + e.getMessage(), e);
        }
    }

    /** One row of the field table. */
    private static final class SdiField {

        private final IsoType type;
        private final int length;

        private SdiField(IsoType type, int length) {
            this.type = type;
            this.length = length;
        }
    }
}
