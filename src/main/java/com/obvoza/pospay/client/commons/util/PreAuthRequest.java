package com.obvoza.pospay.client.commons.util;

/**
 * A request from the ECR that adjusts, closes or deletes a pre-authorization. It names the
 * pre-authorization by its id and authorization reference number (ARN).
 */
public class PreAuthRequest extends PosPayRequest {

    /**
     * The amount starts as a zero total so getAmount never returns null. setAmount always makes a
     * type-0 amount, whatever the operation.
     */
    private Amount amount = new Amount(0, 0);

    private String currency;

    private int terminalId;

    /**
     * Together with the ARN from the superclass, this id names the pre-authorization to adjust,
     * close or delete.
     */
    private String preAuthId;

    private String cardToken;

    /**
     * Null unless the card was keyed in at the ECR.
     */
    private ManualCardData manualCardData;

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = new Amount(amount, 0);
    }

    /**
     * @return the ISO 4217 numeric currency code, or null for the merchant's own currency
     */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public String getPreAuthId() {
        return preAuthId;
    }

    public void setPreAuthId(String preAuthId) {
        this.preAuthId = preAuthId;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public ManualCardData getManualCardData() {
        return manualCardData;
    }

    public void setManualCardData(ManualCardData manualCardData) {
        this.manualCardData = manualCardData;
    }
}
