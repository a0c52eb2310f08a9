/*
 * Builds the TLV request for the recurring payment card token transaction type. The superclass
 * takes the transaction id from the financial request's POS reference, and the merchant id and
 * order id are copied from the same financial request. The TLV holds only the merchant's base
 * tags, the transaction type and, when a server request id exists, echo data. No amount or
 * transaction id tag is added.
 */
package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecurringPaymentCardTokenRequest extends AbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(RecurringPaymentCardTokenRequest.class);
    private Merchant parentMerchant;

    /**
     * financialRequest is dereferenced at once, so it must not be null.
     */
    public RecurringPaymentCardTokenRequest(Long serverRequestId, FinancialRequest financialRequest, Merchant merchant) {
        super(serverRequestId, financialRequest.getPosRef());
        this.parentMerchant = merchant;
        setMerchantId(financialRequest.getMerchantId());
        this.validator = new DefaultRequestValidator();
        setOrderId(financialRequest.getOrderId());
    }

    @Override
    TLVList buildTLVList() {
        LOG.debug("Building tlv");
        TLVList tlv = createBaseTLV(parentMerchant);

        tlvHelper.append(tlv, TLVTag.TRANSACTION_TYPE, TransactionType.RECURRING_PAYMENT_CARD_TOKEN.getValue());
        if (getServerRequestId() != null) {
            tlvHelper.append(tlv, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }
        return tlv;
    }
}
