package com.obvoza.pospay.client.telium.receipt;

import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.telium.response.CompleteResponse;

/**
 * Builds the customer and merchant receipts of a completed terminal transaction.
 */
public interface ReceiptHandler {

    /**
     * Returns the transaction with its receipts set.
     */
    Transaction createReceipt(Transaction transaction, CompleteResponse response);
}
