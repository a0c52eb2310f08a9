package com.obvoza.pospay.client.telium.request;

/**
 * A financial transaction for the terminal (command MANCMD_TRANSACTION). Every implementation is
 * also Validatable, because the states check it before sending.
 */
public interface TransactionCommand extends OutgoingRequest {

    /**
     * The 12-digit id the terminal knows the transaction by.
     */
    String getTransactionId();

    /**
     * The id of the stored server request, echoed back by the terminal (ECHO_DATA); null when the
     * transaction has none.
     */
    Long getServerRequestId();

    /**
     * Requests built from a financial request set this from its merchant id.
     */
    int getMerchantId();
}
