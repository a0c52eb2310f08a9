package com.obvoza.pospay.client.commons.util;

/**
 * A request from the ECR to reverse the last transaction. The amount the ECR believes that
 * transaction had is checked against the stored one when the amount check is on.
 */
public class ReversalRequest extends PosPayRequest {

    /**
     * 0 unless the ECR sets it. It is compared with the stored total in minor units, and only
     * while the amount check is on.
     */
    private int previousAmount;

    /**
     * @return the total of the transaction to reverse, in minor units
     */
    public int getPreviousAmount() {
        return previousAmount;
    }

    public void setPreviousAmount(int previousAmount) {
        this.previousAmount = previousAmount;
    }
}
