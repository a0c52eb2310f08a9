package com.obvoza.pospay.client.data.model;

/**
 * The server's answer to an additional-data upload ("25": no matching financial transaction,
 * "-1": server error).
 */
public class AdditionalDataResponse extends AcquirerResponse {

    /**
     * Adds no fields; the type of its own makes toString print this class name.
     */
    private static final long serialVersionUID = 1L;
}
