/*
 * Builds a cash withdrawal payload from an ECR financial request. The constructor reads the POS
 * reference, amount and any keyed-in PAN, and passes the merchant id, order id and sendMerchantId
 * flag to the base class. buildTLVList starts from createBaseTLV(parentMerchant) and appends the
 * withdrawal tags.
 */
package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

import javax.validation.constraints.Min;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cash withdrawal of an amount.
 * The fields are read from the financial request: the POS reference is the transaction id, and
 * the payload holds the base tags, TRANSACTION_ID, TRANSACTION_TYPE CASH_WITHDRAWAL,
 * AMOUNT_AUTHORIZED, a keyed-in PAN when present, and ECHO_DATA.
 */
public class WithdrawalRequest extends AbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(WithdrawalRequest.class);

    @Min(1)
    private final int amount;

    private final String pan;

    private final Merchant parentMerchant;

    public WithdrawalRequest(Long serverRequestId, FinancialRequest financialRequest, Merchant parentMerchant,
                             boolean sendMerchantId) {
        // The POS reference becomes the transaction id, so it must be numeric for Long.parseLong
        // in buildTLVList.
        super(serverRequestId, financialRequest.getPosRef());
        this.validator = new DefaultRequestValidator();
        this.parentMerchant = parentMerchant;
        // A financial request without an amount throws NullPointerException here, before
        // validation can run.
        this.amount = financialRequest.getAmount().getValue();
        // With no manual card data the PAN stays null and no PAN tag is sent.
        this.pan = financialRequest.getManualCardData() != null ? financialRequest.getManualCardData().getPan() : null;
        setMerchantId(financialRequest.getMerchantId());
        setOrderId(financialRequest.getOrderId());
        // This class never reads the flag; it only passes it to the base class.
        setSendMerchantId(sendMerchantId);
    }

    @Override
    TLVList buildTLVList() {
        LOG.trace("Building TLV");
        TLVList tlvList = createBaseTLV(parentMerchant);
        // For example, a POS reference "000000000045" parses to 45 before BCD encoding.
        tlvHelper.appendBCD(tlvList, TLVTag.TRANSACTION_ID, tlvHelper.getBCD(Long.parseLong(getTransactionId())));
        tlvHelper.append(tlvList, TLVTag.TRANSACTION_TYPE, TransactionType.CASH_WITHDRAWAL.getValue());
        tlvHelper.append(tlvList, TLVTag.AMOUNT_AUTHORIZED, amount);
        if (pan != null) {
            tlvHelper.append(tlvList, TLVTag.PAN, pan);
        }
        // Without a server request id there is nothing for the terminal to echo, so the tag is
        // omitted.
        if (getServerRequestId() != null) {
            tlvHelper.append(tlvList, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }
        return tlvList;
    }
}
