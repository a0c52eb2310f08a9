package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Whether the card read is a proprietary loyalty card (TLV
 * PROPRIETARY_LOYALT_CARD_INFORMATION), one ASCII character.
 */
public enum LoyaltyCardInformation {

    /**
     * These are the ASCII digits '0' and '1'. A raw byte 0 or 1 matches neither constant, and
     * getByValue throws.
     */
    NOT_LOYALTY_CARD('0'),
    LOYALTY_CARD('1');

    private final char value;

    LoyaltyCardInformation(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static LoyaltyCardInformation getByValue(char value) {
        for (LoyaltyCardInformation information : values()) {
            if (information.value == value) {
                return information;
            }
        }
        throw new InterfaceException("LoyaltyCardInformation does not contain the value '" + value + "'");
    }
}
