package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * How the card was read (TLV CARD_READING_METHOD), one ASCII character.
 */
public enum CardReadingMethod {

    /**
     * These are the ASCII digits '1' to '4'. A raw byte 1 does not match MAGSTRIPE, and getByValue
     * throws.
     */
    MAGSTRIPE('1'),
    CHIP('2'),
    CONTACTLESS('3'),
    MANUAL('4');

    private final char value;

    CardReadingMethod(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static CardReadingMethod getByValue(char value) {
        for (CardReadingMethod method : values()) {
            if (method.value == value) {
                return method;
            }
        }
        throw new InterfaceException("CardReadingMethod does not contain the value '" + value + "'");
    }
}
