/*
 * Builds the refund payload. The constructor stores the amount and merchant, setPan optionally
 * adds a keyed-in card number, and buildTLVList starts from createBaseTLV(parentMerchant) and
 * appends the refund tags in a fixed order.
 */
package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

import javax.validation.constraints.Min;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refund (return or deposit) of an amount to the card: the base tags, TRANSACTION_ID,
 * TRANSACTION_TYPE REFUND, AMOUNT_AUTHORIZED, a keyed-in PAN when set, and ECHO_DATA.
 */
public class RefundRequest extends AbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(RefundRequest.class);

    /**
     * DefaultRequestValidator reports an amount of 0 or below as a violation, so validate returns
     * false for it.
     */
    @Min(1)
    private final int amount;

    private final Merchant parentMerchant;

    private String pan;

    public RefundRequest(Long serverRequestId, String transactionId, int amount, Merchant parentMerchant) {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.amount = amount;
        this.parentMerchant = parentMerchant;
    }

    /**
     * Call this before the payload is built; a null PAN leaves the PAN tag out.
     */
    public void setPan(String pan) {
        this.pan = pan;
    }

    @Override
    TLVList buildTLVList() {
        LOG.trace("Building TLV");
        TLVList tlvList = createBaseTLV(parentMerchant);
        // The transaction id must be all digits: "000000000123" parses to 123 before BCD encoding,
        // while a letter throws NumberFormatException.
        tlvHelper.appendBCD(tlvList, TLVTag.TRANSACTION_ID, tlvHelper.getBCD(Long.parseLong(getTransactionId())));
        tlvHelper.append(tlvList, TLVTag.TRANSACTION_TYPE, TransactionType.REFUND.getValue());
        tlvHelper.append(tlvList, TLVTag.AMOUNT_AUTHORIZED, amount);
        if (pan != null) {
            tlvHelper.append(tlvList, TLVTag.PAN, pan);
        }
        // ECHO_DATA is sent only when a stored server request exists.
        if (getServerRequestId() != null) {
            tlvHelper.append(tlvList, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }
        return tlvList;
    }
}
