/*
 * Keeps the merchant, optional PAN and ids from construction and encodes them only when
 * buildTLVList runs; the three-argument constructor is the PAN-less case.
 */
package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Balance inquiry: the base tags, TRANSACTION_ID, TRANSACTION_TYPE BALANCE, a keyed-in PAN when
 * given, and ECHO_DATA. The balance comes back as AMOUNT_AUTHORIZED of the complete response.
 */
public class BalanceRequest extends AbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(BalanceRequest.class);

    private final Merchant parentMerchant;

    private final String pan;

    public BalanceRequest(Long serverRequestId, String pan, Merchant parentMerchant, String transactionId) {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.pan = pan;
        this.parentMerchant = parentMerchant;
    }

    public BalanceRequest(Long serverRequestId, Merchant parentMerchant, String transactionId) {
        this(serverRequestId, null, parentMerchant, transactionId);
    }

    @Override
    TLVList buildTLVList() {
        LOG.trace("Building TLV");
        TLVList tlvList = createBaseTLV(parentMerchant);
        // Long.parseLong throws NumberFormatException for a null, non-numeric or too-long id, so
        // the id must be a decimal that fits a long; leading zeros are dropped, so "00042" becomes
        // 42 before BCD encoding.
        tlvHelper.appendBCD(tlvList, TLVTag.TRANSACTION_ID, tlvHelper.getBCD(Long.parseLong(getTransactionId())));
        tlvHelper.append(tlvList, TLVTag.TRANSACTION_TYPE, TransactionType.BALANCE.getValue());
        // A null PAN leaves the tag out entirely; an empty string would still be sent.
        if (pan != null) {
            tlvHelper.append(tlvList, TLVTag.PAN, pan);
        }
        // Unboxing is guarded by the null check; without it longValue would throw
        // NullPointerException.
        if (getServerRequestId() != null) {
            tlvHelper.append(tlvList, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }
        return tlvList;
    }
}
