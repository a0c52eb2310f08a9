package com.obvoza.pospay.client.telium.carddata;

/**
 * How a card issuer wants the cardholder verified. The value is what {@code CardIssuer.getVerifyType()}
 * returns; the reference data names the constant.
 */
public enum VerificationType {

    /** No cardholder verification (loyalty and gift cards). */
    NONE(0),
    /** PIN only. */
    PIN(1),
    /** PIN, with signature allowed when the PIN is bypassed. */
    PIN_WITH_SIGNATURE_FALLBACK(2);

    /**
     * This is the int the reference data stores. Unlike the interface constants, this enum has no
     * getByValue.
     */
    private final int value;

    VerificationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
