package com.obvoza.pospay.client.telium.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

/**
 * Converts between Java values and the byte forms used on the terminal link: big-endian integers
 * of a fixed width, one-byte booleans and NUL-padded text.
 */
public class ByteHelper {

    /**
     * A single-byte charset, so every byte is one character of the same value. TLVTag reads enum
     * bytes with a plain (char) cast, and this keeps both readings alike.
     */
    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;

    /**
     * Upper-case hex, two characters per byte; used for log and error texts.
     */
    public static String getBytesAsHexString(byte[] bytes) {
        // Static, unlike the other methods; an empty array gives "".
        return new String(Hex.encodeHex(bytes)).toUpperCase();
    }

    /**
     * One byte: 1 for true, 0 for false.
     */
    public byte[] getByteArray(boolean value) {
        return new byte[]{(byte) (value ? 1 : 0)};
    }

    /**
     * The value big-endian in exactly size bytes; high bytes that do not fit are dropped, so 0x81
     * in 4 bytes is 00 00 00 81 and 300 in 1 byte is 2C.
     */
    public byte[] getByteArray(int value, int size) {
        // Widening to long repeats the sign, so -1 in 4 bytes gives FF FF FF FF.
        return getByteArray((long) value, size);
    }

    public byte[] getByteArray(long value, int size) {
        // Size 0 gives an empty array; a negative size throws NegativeArraySizeException.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The first byte takes the highest shift, so 0x1234 in 2 bytes is 12 34.
            int shift = 8 * (size - 1 - i);
            // Widths beyond a long repeat its sign, as a wider integer would.
            bytes[i] = (byte) (shift < 64 ? value >> shift : value >> 63);
        }
        return bytes;
    }

    /**
     * The text in exactly size bytes: shorter text is padded with NUL bytes, which every reader
     * cuts off again, and longer text is cut at size.
     */
    public byte[] getByteArray(String value, int size) {
        // Characters outside ISO-8859-1 are encoded as '?'.
        byte[] text = value.getBytes(CHARSET);
        byte[] bytes = new byte[size];
        // With one byte per character, cutting at size never splits a character.
        System.arraycopy(text, 0, bytes, 0, Math.min(text.length, size));
        return bytes;
    }

    /**
     * Reads the bytes as one unsigned big-endian number, so a 2-byte length FF FF is 65535. With
     * more than four bytes only the last four count; four bytes may give a negative int.
     */
    public int getIntFromBytes(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // The 0xFF mask keeps a byte such as 0x80 from sign-extending into the high bits.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * As getIntFromBytes, for up to eight bytes.
     */
    public long getLongFromBytes(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Decodes the first length bytes as text.
     */
    public String getCharsetString(byte[] bytes, int length) {
        // length must not exceed bytes.length. Every byte value decodes to a character, so no
        // replacement characters appear.
        return new String(bytes, 0, length, CHARSET);
    }
}
