/*
 * Maps the FORCED_ONLINE_OPTION byte onto a constant by comparing raw codes, 0 for DISABLED and 1
 * for ENABLED.
 */
package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Request option FORCED_ONLINE_OPTION, a boolean byte.
 */
public enum ForcedOnlineOption {

    DISABLED((char) 0),
    ENABLED((char) 1);

    private final char value;

    ForcedOnlineOption(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static ForcedOnlineOption getByValue(char value) {
        // Linear scan of the two constants; the ASCII digit '1' (code 49) matches neither and
        // throws below.
        for (ForcedOnlineOption option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        throw new InterfaceException("ForcedOnlineOption does not contain the value '" + value + "'");
    }
}
