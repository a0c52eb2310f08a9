package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reversal of the transaction with the given POS reference: the base tags, TRANSACTION_ID,
 * TRANSACTION_TYPE REVERSAL, TRANSACTION_ID_TO_REVERSE (the same reference, BCD) and ECHO_DATA.
 * Not to be confused with commons.util.ReversalRequest, the ECR's request.
 */
public class ReversalRequest extends AbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(ReversalRequest.class);

    private final Merchant parentMerchant;

    /**
     * A reversal carries no amount; the transaction id alone names what is reversed.
     */
    public ReversalRequest(Long serverRequestId, String transactionId, Merchant parentMerchant) {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.parentMerchant = parentMerchant;
    }

    @Override
    TLVList buildTLVList() {
        LOG.trace("Building TLV");
        TLVList tlvList = createBaseTLV(parentMerchant);
        // It is converted once and used for both tags, so TRANSACTION_ID and
        // TRANSACTION_ID_TO_REVERSE always hold the same bytes.
        byte[] transactionId = tlvHelper.getBCD(Long.parseLong(getTransactionId()));
        tlvHelper.appendBCD(tlvList, TLVTag.TRANSACTION_ID, transactionId);
        tlvHelper.append(tlvList, TLVTag.TRANSACTION_TYPE, TransactionType.REVERSAL.getValue());
        // The ECR reverses a transaction by its own POS reference, which is the transaction id
        // the terminal got for it.
        tlvHelper.appendBCD(tlvList, TLVTag.TRANSACTION_ID_TO_REVERSE, transactionId);
        if (getServerRequestId() != null) {
            tlvHelper.append(tlvList, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }
        return tlvList;
    }
}
