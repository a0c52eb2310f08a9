package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Whether the transaction went online (TLV ONLINE_INDICATOR), one ASCII character.
 */
public enum OnlineIndicator {

    /**
     * '0' is offline. Any character other than '0' or '1' makes getByValue throw rather than
     * default to either.
     */
    OFFLINE('0'),
    ONLINE('1');

    private final char value;

    OnlineIndicator(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static OnlineIndicator getByValue(char value) {
        for (OnlineIndicator indicator : values()) {
            if (indicator.value == value) {
                return indicator;
            }
        }
        throw new InterfaceException("OnlineIndicator does not contain the value '" + value + "'");
    }
}
