/*
 * Immutable holder for the four field-44 sub-fields, built by P44DataParser from values indexed by
 * sub-field id 01 to 04; it only carries them to callers.
 */
package com.obvoza.pospay.client.data;

/**
 * The sub-fields of ISO field 44 (additional response data). A sub-field the field did not carry is
 * null.
 */
public class P44Data {

    private final String preAuthID;
    private final String cardToken;
    private final String cardOwnerID;
    private final String responseText;

    /**
     * Parameter order follows sub-field ids 01 to 04, matching parse passing values[1] through
     * values[4].
     */
    public P44Data(String preAuthID, String cardToken, String cardOwnerID, String responseText) {
        this.preAuthID = preAuthID;
        this.cardToken = cardToken;
        this.cardOwnerID = cardOwnerID;
        this.responseText = responseText;
    }

    public String getPreAuthID() {
        return preAuthID;
    }

    public String getCardToken() {
        return cardToken;
    }

    public String getCardOwnerID() {
        return cardOwnerID;
    }

    public String getResponseText() {
        return responseText;
    }

    @Override
    public String toString() {
        // Prints all four values, including absent ones as "null".
        return "P44Data [preAuthID=" + preAuthID + ", cardToken=" + cardToken + ", cardOwnerID=" + cardOwnerID
                + ", responseText=" + responseText + "]";
    }
}
