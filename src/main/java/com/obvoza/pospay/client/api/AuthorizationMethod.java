package com.obvoza.pospay.client.api;

/**
 * How a transaction was authorised. The short code is what is stored in
 * AdditionalTransactionData, so toString() gives the code and not the constant name.
 */
public enum AuthorizationMethod {

    ONLINE("1"),
    OFFLINE("2"),
    FORCED_OFFLINE("3"),
    VOICE_AUTH("4"),
    NOT_AUTHORIZED("5"),
    REFUND("6");

    private final String code;

    AuthorizationMethod(String code) {
        this.code = code;
    }

    /**
     * Concatenation uses this too: "" + ONLINE is "1", while name() still gives "ONLINE".
     */
    @Override
    public String toString() {
        return code;
    }
}
