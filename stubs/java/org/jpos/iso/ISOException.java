package org.jpos.iso;

/**
 * Replacement of the jPOS ISOException (jPOS is AGPL and is not used): the checked exception that
 * TLV and ISO 8583 parsing throw.
 */
public class ISOException extends Exception {

    public ISOException(String message) {
        super(message);
    }

    public ISOException(String message, Throwable cause) {
        super(message, cause);
    }
}
