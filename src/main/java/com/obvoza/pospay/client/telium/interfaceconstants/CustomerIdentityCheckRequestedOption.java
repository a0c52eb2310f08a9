package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Whether the cardholder's identity must be checked by the merchant (TLV
 * CUSTOMER_IDENTIFICATION_CHECKING_REQUESTED_OPTION), one ASCII character.
 */
public enum CustomerIdentityCheckRequestedOption {

    /**
     * These are the ASCII digits '0' and '1', unlike the boolean-byte request options, which use
     * the raw values 0 and 1.
     */
    NOT_REQUIRED('0'),
    REQUIRED('1');

    private final char value;

    CustomerIdentityCheckRequestedOption(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static CustomerIdentityCheckRequestedOption getByValue(char value) {
        for (CustomerIdentityCheckRequestedOption option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        // InterfaceException is unchecked, so callers are not forced to catch an unknown value.
        throw new InterfaceException("CustomerIdentityCheckRequestedOption does not contain the value '" + value + "'");
    }
}
