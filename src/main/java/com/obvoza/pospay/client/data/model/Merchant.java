/*
 * Holds two ids that are fixed in the constructor and only read afterwards, since the class has no
 * setters; toString prints both.
 */
package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * The parent merchant of this installation and its terminal, from the reference data.
 */
public class Merchant implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ints, so never null; nothing here rejects 0 or negative ids.
     */
    private final int merchantId;
    private final int terminalId;

    public Merchant(int merchantId, int terminalId) {
        this.merchantId = merchantId;
        this.terminalId = terminalId;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getTerminalId() {
        return terminalId;
    }

    @Override
    public String toString() {
        return "Merchant [merchantId=" + merchantId + ", terminalId=" + terminalId + "]";
    }
}
