package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

/**
 * Closes an earlier pre-authorization, charging the amount: the fields and payload of an adjust
 * ({@link PreAuthAdjustRequest}) under TRANSACTION_TYPE CLOSE_PREAUTH.
 */
public class ClosePreAuthRequest extends PreAuthAdjustRequest {

    public ClosePreAuthRequest(Long serverRequestId, Merchant parentMerchant, FinancialRequest financialRequest) {
        // Only the transaction type differs from an adjust, so every field, validation rule and
        // tag comes from PreAuthAdjustRequest.
        super(serverRequestId, parentMerchant, financialRequest, TransactionType.CLOSE_PREAUTH);
    }
}
