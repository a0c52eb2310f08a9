package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * One payment attempt: its request, the server's response, the EMV details, the outcome flags and
 * the receipts. The scope ("myntsdi" for Telium, "async" for the asynchronous purchase) is how it is
 * looked up; a transaction made without one is unscoped. The id is given by the store on the first
 * save.
 */
public class Transaction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until the store assigns the id on the first save.
     */
    private long id;
    /**
     * The scope is final because transactions are looked up by it. Null means the transaction is
     * unscoped.
     */
    private final String scope;
    private ServerRequest request;
    private ServerResponse response;
    private AdditionalTransactionData additionalTransactionData;
    private boolean approved;
    private boolean completed;
    private boolean loyaltyCardUsed;
    private String customerReceipt;
    private String merchantReceipt;

    /**
     * Creates an unscoped transaction.
     */
    public Transaction() {
        this(null);
    }

    public Transaction(String scope) {
        this.scope = scope;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the scope, null when unscoped
     */
    public String getScope() {
        return scope;
    }

    public ServerRequest getRequest() {
        return request;
    }

    public void setRequest(ServerRequest request) {
        this.request = request;
    }

    public ServerResponse getResponse() {
        return response;
    }

    public void setResponse(ServerResponse response) {
        this.response = response;
    }

    public AdditionalTransactionData getAdditionalTransactionData() {
        return additionalTransactionData;
    }

    public void setAdditionalTransactionData(AdditionalTransactionData additionalTransactionData) {
        this.additionalTransactionData = additionalTransactionData;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * This flag has no getter here. Within this class it is read only by toString.
     */
    public void setloyaltyCardUsed(boolean loyaltyCardUsed) {
        this.loyaltyCardUsed = loyaltyCardUsed;
    }

    public String getCustomerReceipt() {
        return customerReceipt;
    }

    public void setCustomerReceipt(String customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public String getMerchantReceipt() {
        return merchantReceipt;
    }

    public void setMerchantReceipt(String merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    @Override
    public String toString() {
        // Only the request id is printed, so the whole request is not logged. The request may
        // still be null before it is set, and then the id prints as null.
        return "Transaction [id=" + id + ", scope=" + scope + ", requestId="
                + (request == null ? null : request.getId()) + ", approved=" + approved + ", completed="
                + completed + ", loyaltyCardUsed=" + loyaltyCardUsed + ", response=" + response + "]";
    }
}
