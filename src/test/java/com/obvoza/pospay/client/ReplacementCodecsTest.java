/*
 * Checks the TLV list and the P48 codec by packing known values, reading them back and feeding in
 * malformed bytes. For TLV it also checks the exact packed bytes at element boundaries. It also
 * checks that unpack skips filler bytes before, between and after elements.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import no.pospay.common.additionaldata.AdditionalData;
import no.pospay.common.additionaldata.AdditionalDataFormatHandler;
import no.pospay.common.additionaldata.exceptions.AdditionalDataException;

import org.jpos.iso.ISOException;
import org.jpos.tlv.TLVList;
import org.jpos.tlv.TLVMsg;
import org.junit.jupiter.api.Test;

/**
 * The replacements of outside code in stubs/java that carry logic: the BER-TLV list (every
 * terminal frame) and the P48 codec (every SDI request).
 */
class ReplacementCodecsTest {

    @Test
    void tlvListsRoundTripThroughFillersAndLongLengths() throws Exception {
        byte[] medium = new byte[200];
        byte[] large = new byte[300];
        Arrays.fill(medium, (byte) 0xFF);
        Arrays.fill(large, (byte) 7);
        TLVList list = new TLVList();
        list.append(0x9F998003, "A1B2");
        list.append(0x5A, medium);
        list.append(0x9F02, large);
        byte[] packed = list.pack();
        // The first element is four tag bytes, length 2 and the bytes A1 B2 taken from the hex
        // string, seven bytes in all. Tag 5A follows with the long length 81 C8 for 200.
        assertArrayEquals(new byte[]{(byte) 0x9F, (byte) 0x99, (byte) 0x80, 3, 2, (byte) 0xA1, (byte) 0xB2,
                0x5A, (byte) 0x81, (byte) 200}, Arrays.copyOf(packed, 10));
        // The third element starts at 210, which is 7 plus 3 header bytes plus 200 value bytes. A
        // length of 300 needs two bytes: 82 01 2C.
        assertArrayEquals(new byte[]{(byte) 0x9F, 2, (byte) 0x82, 1, 44}, Arrays.copyOfRange(packed, 210, 215));

        // Adds 00 and FF before the first element, a 00 after it and three 00 at the end; unpack
        // must skip all of them.
        ByteArrayOutputStream padded = new ByteArrayOutputStream();
        padded.write(new byte[]{0, (byte) 0xFF});
        padded.write(packed, 0, 7);
        padded.write(0);
        padded.write(packed, 7, packed.length - 7);
        padded.write(new byte[]{0, 0, 0});
        TLVList read = new TLVList();
        read.unpack(padded.toByteArray());
        assertEquals(Arrays.asList(0x9F998003, 0x5A, 0x9F02),
                Collections.list(read.elements()).stream().map(TLVMsg::getTag).toList());
        // 0x9F998003 read as a signed int is -0x60667FFD, so this lookup names the first tag.
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, read.getValue(-0x60667FFD));
        assertArrayEquals(medium, read.getValue(0x5A));
        assertArrayEquals(large, read.getValue(0x9F02));

        // Each input must raise ISOException: a length longer than the bytes left, a two-byte long
        // length with only one byte present, and a tag with no length byte.
        for (byte[] bad : new byte[][]{{0x5A, 5, 1, 2}, {0x5A, (byte) 0x82, 1}, {(byte) 0x9F, 2}}) {
            assertThrows(ISOException.class, () -> new TLVList().unpack(bad), Arrays.toString(bad));
        }
    }

    @Test
    void additionalDataRoundTripsAndMissingDataIsRefused() throws Exception {
        AdditionalDataFormatHandler handler = new AdditionalDataFormatHandler();
        AdditionalData data = new AdditionalData(3);
        data.setTerminalId(1001);
        data.setTerminalRef("000000000001");
        data.setRetrievalReferenceNumber("100100010001");
        data.setCardTypeCode("VI");
        data.setHostResponderCode('H');
        // A 120-character bonus card PAN carries a long value through format and parse.
        data.setBonusCardPan("7".repeat(120));
        byte[] p48 = handler.format(data);
        AdditionalData read = handler.parse(p48);
        assertEquals(3, read.getVersion());
        assertEquals("100100010001", read.getRetrievalReferenceNumber());
        assertEquals("VI", read.getCardTypeCode());
        assertEquals('H', read.getHostResponderCode());
        // Formatting the parsed data gives back the same bytes, so no field is lost or moved.
        assertArrayEquals(p48, handler.format(read));

        // Null input and a short malformed input are both refused with AdditionalDataException.
        assertThrows(AdditionalDataException.class, () -> handler.parse(null));
        assertThrows(AdditionalDataException.class, () -> handler.parse("0316005ABC".getBytes()));
    }
}
