package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

/**
 * Credit to the card after the fact, e.g. by the card token: the fields and payload of a late
 * debit ({@link LateDebitRequest}) under TRANSACTION_TYPE LATE_CREDIT.
 */
public class LateCreditRequest extends LateDebitRequest {

    public LateCreditRequest(Long serverRequestId, Merchant parentMerchant, FinancialRequest financialRequest) {
        // Only the transaction type differs from a late debit, so the fields, rules and tags come
        // from LateDebitRequest.
        super(serverRequestId, parentMerchant, financialRequest, TransactionType.LATE_CREDIT);
    }
}
