package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * Unchecked failure to map a value from the terminal onto one of the interface constants.
 */
public class InterfaceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * This is unchecked, so the getByValue lookups need no throws clause.
     */
    public InterfaceException(String message) {
        super(message);
    }
}
