package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * The account kind the card was used with (TLV TRANSACTION_TYPE_INFORMATION), one ASCII
 * character.
 */
public enum TransactionTypeInformation {

    /**
     * The values are ASCII '1' and '2', with no '0', so a zero byte makes getByValue throw. Debit
     * and credit are the only account kinds mapped.
     */
    DEBIT('1'),
    CREDIT('2');

    private final char value;

    TransactionTypeInformation(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static TransactionTypeInformation getByValue(char value) {
        for (TransactionTypeInformation information : values()) {
            if (information.value == value) {
                return information;
            }
        }
        throw new InterfaceException("TransactionTypeInformation does not contain the value '" + value + "'");
    }
}
