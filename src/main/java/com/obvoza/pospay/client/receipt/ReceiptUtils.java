package com.obvoza.pospay.client.receipt;

import com.obvoza.pospay.client.commons.util.ReceiptVo;
import com.obvoza.pospay.client.commons.util.ResponseVo;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the receipt data of a stored transaction and renders receipts for responses.
 */
@Component
public class ReceiptUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ReceiptUtils.class);

    /**
     * These are written into the receipt data as the strings "1" and "13".
     */
    private static final int RECEIPT_TYPE_CARD = 1;
    private static final int RECEIPT_TYPE_WITHDRAWAL = 13;

    @Autowired
    private DataStore dataStore;

    @Autowired
    private ReceiptBuilder receiptBuilder;

    /**
     * The receipt type follows the service: a withdrawal has its own receipt, every other card
     * transaction the card receipt.
     *
     * @param receiptStatus 0 approved, 1 declined
     */
    public ReceiptVo createReceiptVo(Transaction transaction, int receiptStatus) {
        // The transaction must have a request, or this throws NullPointerException. Any service
        // name other than exactly "Withdrawal", null included, gets the card receipt.
        boolean withdrawal = "Withdrawal".equals(transaction.getRequest().getServiceName());
        return createReceiptVo(withdrawal ? RECEIPT_TYPE_WITHDRAWAL : RECEIPT_TYPE_CARD, transaction, receiptStatus);
    }

    /**
     * Fills in the merchant and what the request carries for the receipt; the card and amounts
     * are read from the transaction when the receipt is rendered.
     */
    public ReceiptVo createReceiptVo(int receiptType, Transaction transaction, int receiptStatus) {
        ReceiptVo receiptVo = new ReceiptVo();
        receiptVo.setReceiptType(String.valueOf(receiptType));
        receiptVo.setReceiptStatus(receiptStatus);
        ServerRequest request = transaction.getRequest();
        // Both values are passed on as the request holds them, null included.
        receiptVo.setPreAuthId(request.getPreAuthCode());
        receiptVo.setCardToken(request.getCardToken());
        try {
            Merchant merchant = dataStore.getMerchant();
            // With no merchant stored, the receipt is made without merchant and terminal ids.
            if (merchant != null) {
                receiptVo.setMerchantId(merchant.getMerchantId());
                receiptVo.setTerminalId(merchant.getTerminalId());
            }
        } catch (DataAccessException e) {
            // The receipt is still made, only without the merchant lines.
            LOG.warn("Could not read the merchant for the receipt", e);
        }
        return receiptVo;
    }

    /**
     * Renders the receipts of the transaction with the given status and profile and returns the
     * customer receipt.
     */
    public ResponseVo createReceiptResponse(Transaction transaction, int receiptStatus, int receiptProfile) {
        ReceiptText receiptText = receiptBuilder.buildReceipt(transaction, createReceiptVo(transaction, receiptStatus),
                receiptProfile);
        // Only the customer receipt goes into the response. A rendered merchant receipt is not
        // returned here.
        return new ResponseVo(receiptText.getCustomerReceipt());
    }
}
