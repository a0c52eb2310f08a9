package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * The acquirer behind a card issuer, from the reference data. Its merchant id is the agreement id
 * shown in the voice-authorization prompt.
 */
public class Acquirer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Immutable, so the instance shared by the issuers of one acquirer can be handed out as it is.
     */
    private final int acquirerId;
    /**
     * A string, trimmed when read from the reference data, and not parsed as a number.
     */
    private final String acquirerMerchantId;

    public Acquirer(int acquirerId, String acquirerMerchantId) {
        this.acquirerId = acquirerId;
        this.acquirerMerchantId = acquirerMerchantId;
    }

    public int getAcquirerId() {
        return acquirerId;
    }

    public String getAcquirerMerchantId() {
        return acquirerMerchantId;
    }

    @Override
    public String toString() {
        return "Acquirer [acquirerId=" + acquirerId + ", acquirerMerchantId=" + acquirerMerchantId + "]";
    }
}
