package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Extra detail on the payment method (TLV PAYMENT_METHOD_ADDITIONAL_INFORMATION), one ASCII
 * character.
 */
public enum PaymentMethodAdditionalInformation {

    /**
     * These are ASCII digits. Any character other than '0' or '1', including a raw byte 0, makes
     * getByValue throw rather than fall back to NONE.
     */
    NONE('0'),
    MOBILE_WALLET('1');

    private final char value;

    PaymentMethodAdditionalInformation(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static PaymentMethodAdditionalInformation getByValue(char value) {
        for (PaymentMethodAdditionalInformation information : values()) {
            if (information.value == value) {
                return information;
            }
        }
        throw new InterfaceException("PaymentMethodAdditionalInformation does not contain the value '" + value + "'");
    }
}
