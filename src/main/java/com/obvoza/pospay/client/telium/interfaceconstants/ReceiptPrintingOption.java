package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Request option RECEIPT_PRINTING, sent as a boolean byte: every request sends 1.
 */
public enum ReceiptPrintingOption {

    /**
     * getByValue still maps a 0 byte to DISABLED. The values are raw bytes, not the ASCII digits
     * '0' and '1'.
     */
    DISABLED((char) 0),
    ENABLED((char) 1);

    private final char value;

    ReceiptPrintingOption(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static ReceiptPrintingOption getByValue(char value) {
        for (ReceiptPrintingOption option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        throw new InterfaceException("ReceiptPrintingOption does not contain the value '" + value + "'");
    }
}
