package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Whether the transaction was accepted by force (TLV TRANSACTION_FORCED_ACCEPTANCE_OPTION), one
 * ASCII character.
 */
public enum TransactionForcedAcceptanceOption {

    /**
     * Despite the Option in its name, this is a response value in ASCII ('0' and '1'), not a raw
     * boolean byte like the request options.
     */
    NOT_FORCED('0'),
    FORCED('1');

    private final char value;

    TransactionForcedAcceptanceOption(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static TransactionForcedAcceptanceOption getByValue(char value) {
        for (TransactionForcedAcceptanceOption option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        throw new InterfaceException("TransactionForcedAcceptanceOption does not contain the value '" + value + "'");
    }
}
