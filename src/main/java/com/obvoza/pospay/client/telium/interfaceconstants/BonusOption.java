/*
 * Maps the BONUS_OPTION byte onto a constant by its raw code, 0 or 1.
 */
package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Request option BONUS_OPTION, a boolean byte.
 */
public enum BonusOption {

    DISABLED((char) 0),
    ENABLED((char) 1);

    private final char value;

    BonusOption(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static BonusOption getByValue(char value) {
        for (BonusOption option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        // Any other code throws, including the ASCII digits '0' and '1' (codes 48 and 49).
        throw new InterfaceException("BonusOption does not contain the value '" + value + "'");
    }
}
