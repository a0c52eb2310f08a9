package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * How the terminal authorised a transaction (TLV AUTHORIZATION_METHOD), one ASCII character.
 * Not to be confused with com.obvoza.pospay.client.api.AuthorizationMethod, the ECR-side value
 * that CompleteResponseHandler derives from this one.
 */
public enum AuthorizationMethod {

    ONLINE('1'),
    OFFLINE('2'),
    VOICE_AUTHORIZATION('4'),
    NOT_AUTHORIZED('5'),
    /**
     * The terminal declined before any authorisation was tried.
     */
    REJECTED_BEFORE_AUTH('-');

    private final char value;

    AuthorizationMethod(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static AuthorizationMethod getByValue(char value) {
        // The match is on the char, so the byte from the TLV must arrive as its ASCII character,
        // e.g. '1', not 1.
        for (AuthorizationMethod method : values()) {
            if (method.value == value) {
                return method;
            }
        }
        throw new InterfaceException("AuthorizationMethod does not contain the value '" + value + "'");
    }
}
