package com.obvoza.pospay.client.commons.util;

/**
 * A request from the ECR, the one parameter of every service's start. Merchant id 0 means the
 * request names no merchant and the installation's own is used.
 */
public class PosPayRequest {

    /**
     * This is 0 unless set, so a request that never sets it uses the installation's merchant.
     */
    private int merchantId;

    private String posRef;

    private String arn;

    /**
     * This is the loyalty card, apart from the paying card in the manual card data.
     */
    private String loyaltyPan;

    public int getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * @return the ECR's reference of the transaction
     */
    public String getPosRef() {
        return posRef;
    }

    public void setPosRef(String posRef) {
        this.posRef = posRef;
    }

    /**
     * @return the authorization reference number of a pre-authorization
     */
    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    /**
     * @return the keyed-in PAN of a loyalty card, or null
     */
    public String getLoyaltyPan() {
        return loyaltyPan;
    }

    public void setLoyaltyPan(String loyaltyPan) {
        this.loyaltyPan = loyaltyPan;
    }
}
