/*
 * Maps the RECEIPT_DATA_IN_RESPONSE byte onto a constant by its raw code, 0 or 1; the enum has no
 * getter, so it maps only from code to constant.
 */
package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Request option RECEIPT_DATA_IN_RESPONSE, a boolean byte.
 */
public enum ReceiptDataInResponseOption {

    DISABLED((char) 0),
    ENABLED((char) 1);

    private final char value;

    ReceiptDataInResponseOption(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static ReceiptDataInResponseOption getByValue(char value) {
        for (ReceiptDataInResponseOption option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        // Any other code ends here, e.g. 48, the digit '0'.
        throw new InterfaceException("ReceiptDataInResponseOption does not contain the value '" + value + "'");
    }
}
