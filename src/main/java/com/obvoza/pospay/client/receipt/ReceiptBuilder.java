package com.obvoza.pospay.client.receipt;

import com.obvoza.pospay.client.commons.util.ReceiptVo;
import com.obvoza.pospay.client.data.model.Transaction;

/**
 * Renders the receipts of a transaction.
 */
public interface ReceiptBuilder {

    /**
     * @param receiptProfile which receipts to render: 2 the customer receipt only, any other
     *            profile both the customer and the merchant receipt
     */
    ReceiptText buildReceipt(Transaction transaction, ReceiptVo receiptVo, int receiptProfile);
}
