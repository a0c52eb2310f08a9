package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Who gave the final answer to the transaction (TLV RESPONDER), one ASCII character.
 */
public enum Responder {

    /**
     * The values are ASCII '1' to '3', with no '0', so a zero byte from the terminal makes
     * getByValue throw.
     */
    HOST('1'),
    TERMINAL('2'),
    CARD('3');

    private final char value;

    Responder(char value) {
        this.value = value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static Responder getByValue(char value) {
        for (Responder responder : values()) {
            if (responder.value == value) {
                return responder;
            }
        }
        throw new InterfaceException("Responder does not contain the value '" + value + "'");
    }
}
