package com.obvoza.pospay.client.receipt;

/**
 * The rendered receipts of one transaction.
 */
public class ReceiptText {

    /**
     * Both fields are final, so the text does not change after rendering.
     */
    private final String customerReceipt;
    private final String merchantReceipt;

    public ReceiptText(String customerReceipt, String merchantReceipt) {
        this.customerReceipt = customerReceipt;
        this.merchantReceipt = merchantReceipt;
    }

    public String getCustomerReceipt() {
        return customerReceipt;
    }

    /**
     * Null when the receipt profile asks for the customer receipt only.
     */
    public String getMerchantReceipt() {
        return merchantReceipt;
    }
}
