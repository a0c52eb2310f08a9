package com.obvoza.pospay.client.commons.util;

/**
 * A card keyed in at the ECR instead of read by the terminal.
 */
public class ManualCardData {

    /**
     * Both fields are final, so a keyed-in card cannot change once a request carries it.
     * BasisFinancialService rejects a null or blank PAN.
     */
    private final String pan;

    private final String expiry;

    /**
     * @param expiry the expiry date as printed on the card, MMYY (for example "0526"), or null
     */
    public ManualCardData(String pan, String expiry) {
        this.pan = pan;
        this.expiry = expiry;
    }

    public String getPan() {
        return pan;
    }

    /**
     * @return the expiry date as MMYY, or null
     */
    public String getExpiry() {
        return expiry;
    }
}
