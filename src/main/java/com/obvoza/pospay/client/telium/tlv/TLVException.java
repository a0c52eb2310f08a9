package com.obvoza.pospay.client.telium.tlv;

/**
 * Unchecked failure to build or read terminal TLV data: a value of the wrong size, a payload that
 * does not unpack, or a request whose data is invalid.
 */
public class TLVException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TLVException(String message) {
        super(message);
    }

    /**
     * Keeps, for example, the ISOException from unpacking as the cause, so its detail stays in the
     * stack trace.
     */
    public TLVException(String message, Throwable cause) {
        super(message, cause);
    }
}
