package com.obvoza.pospay.client.api;

/**
 * How the card data was read. toString() gives the stored code (the ISO 8583 POS entry mode
 * where one exists), which the receipt formatting helper turns back into text.
 */
public enum PosEntryMode {

    /**
     * The codes are text, so the leading zero stays: "01", not 1.
     */
    KEY_ENTRY("01"),
    MAG_STRIPE("02"),
    CHIP("05"),
    ICC_CONTACTLESS("07"),
    FALLBACK_TO_MAG_STRIPE("80"),
    MSD_CONTACTLESS("91"),
    NFC("92");

    private final String code;

    PosEntryMode(String code) {
        this.code = code;
    }

    /**
     * CHIP.toString() is "05", while CHIP.name() is "CHIP".
     */
    @Override
    public String toString() {
        return code;
    }
}
