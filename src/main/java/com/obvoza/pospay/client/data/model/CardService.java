package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * The limit of one card issuer for one service type, from the reference data.
 */
public class CardService implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String serviceTypeShortName;
    /**
     * An int, so the highest limit that can be held is 2,147,483,647 units.
     */
    private final int maxAmount;

    /**
     * @param maxAmount the highest amount allowed, in whole currency units
     */
    public CardService(String serviceTypeShortName, int maxAmount) {
        this.serviceTypeShortName = serviceTypeShortName;
        this.maxAmount = maxAmount;
    }

    /**
     * @return the highest amount allowed, in whole currency units
     */
    public int getMaxAmount() {
        return maxAmount;
    }

    @Override
    public String toString() {
        // Prints as "PUR=500", the form CardIssuer's toString lists for each service.
        return serviceTypeShortName + "=" + maxAmount;
    }
}
