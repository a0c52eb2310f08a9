/*
 * Describes a purchase with cashback and builds its TLV list for the terminal. The total, tip and
 * PAN live in an inner PurchaseRequest built by each constructor. The cashback amount, the voice
 * authorization code, the merchant and the recurring flag are kept here. buildTLVList writes the
 * base TLV, the transaction id, the cashback transaction type, the cashback tags and, when
 * present, echo data. Only the inner purchase's getters are used; its own buildTLVList is never
 * called, so its read card id tag has no counterpart here.
 */
package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.RecurringOption;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

import javax.validation.constraints.Min;

import org.apache.commons.lang.StringUtils;
import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurchaseWithCashbackRequest extends AbstractRequest
{
    private static final Logger LOG = LoggerFactory.getLogger(PurchaseWithCashbackRequest.class);

    /**
     * Built after the superclass constructor has run, so getServerRequestId and getTransactionId
     * return the values just passed up.
     */
    private final PurchaseRequest purchase;

    /**
     * Bean Validation constraint: a cashback below 1 is reported as a violation when this object
     * is validated.
     */
    @Min(1)
    private final int cashbackAmount;

    /**
     * Also passed to the inner purchase, but the TLV reads the tip through getTipAmount, which
     * asks the inner purchase.
     */
    private final int tipAmount;

    /**
     * The inner purchase never receives this code, so getVoiceAuthCode and the authorization code
     * tag both use this field.
     */
    private final String authCode;

    private Merchant parentMerchant;

    private boolean isRecurring = false;

    /**
     * No ids reach the superclass, so the inner purchase gets whatever server request id and
     * transaction id the no-argument superclass constructor leaves.
     */
    public PurchaseWithCashbackRequest(int totalAmount, int cashbackAmount, Merchant parentMerchant, boolean isRecurring)
    {
        this.validator = new DefaultRequestValidator();
        this.tipAmount = 0;
        this.authCode = null;
        this.parentMerchant = parentMerchant;
        this.purchase = new PurchaseRequest(getServerRequestId(), getTransactionId(), totalAmount, parentMerchant, isRecurring);
        this.cashbackAmount = cashbackAmount;
        this.isRecurring = isRecurring;
    }

    public PurchaseWithCashbackRequest(Long serverRequestId, String transactionId, int totalAmount, int cashbackAmount, Merchant parentMerchant, boolean isRecurring)
    {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.tipAmount = 0;
        this.authCode = null;
        this.parentMerchant = parentMerchant;
        this.purchase = new PurchaseRequest(getServerRequestId(), getTransactionId(), totalAmount, parentMerchant, isRecurring);
        this.cashbackAmount = cashbackAmount;
        this.isRecurring = isRecurring;
    }

    public PurchaseWithCashbackRequest(Long serverRequestId, String transactionId, int totalAmount, int cashbackAmount, int tipAmount, String authCode, Merchant parentMerchant, boolean isRecurring)
    {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.tipAmount = tipAmount;
        this.authCode = authCode;
        this.parentMerchant = parentMerchant;
        this.purchase = new PurchaseRequest(getServerRequestId(), getTransactionId(), totalAmount, tipAmount, parentMerchant, isRecurring);
        this.cashbackAmount = cashbackAmount;
        this.isRecurring = isRecurring;
    }

    public PurchaseWithCashbackRequest(Long serverRequestId, String transactionId, int totalAmount, int cashbackAmount, int tipAmount, Merchant parentMerchant, boolean isRecurring)
    {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.tipAmount = tipAmount;
        this.authCode = null;
        this.parentMerchant = parentMerchant;
        this.purchase = new PurchaseRequest(getServerRequestId(), getTransactionId(), totalAmount, tipAmount, parentMerchant, isRecurring);
        this.cashbackAmount = cashbackAmount;
        this.isRecurring = isRecurring;
    }

    public PurchaseWithCashbackRequest(Long serverRequestId, String transactionId, int totalAmount, int cashbackAmount, String authCode, Merchant parentMerchant, boolean isRecurring)
    {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        // Assigned before the inner purchase is built below, which reads this field and so always
        // gets a tip of 0 here.
        this.tipAmount = 0;
        this.authCode = authCode;
        this.parentMerchant = parentMerchant;
        this.purchase = new PurchaseRequest(getServerRequestId(), getTransactionId(), totalAmount, tipAmount, parentMerchant, isRecurring);
        this.cashbackAmount = cashbackAmount;
        this.isRecurring = isRecurring;
    }

    /**
     * The inner purchase gets only the transaction id, total, validator and merchant; the server
     * request id and recurring flag sent in the TLV come from this object.
     */
    PurchaseWithCashbackRequest(Long serverRequestId, String transactionId, int totalAmount, int cashbackAmount, RequestValidator validator, Merchant parentMerchant, boolean isRecurring)
    {
        super(serverRequestId, transactionId);
        this.validator = validator;
        this.tipAmount = 0;
        this.authCode = null;
        this.parentMerchant = parentMerchant;
        this.purchase = new PurchaseRequest(getTransactionId(), totalAmount, validator, parentMerchant);
        this.cashbackAmount = cashbackAmount;
        this.isRecurring = isRecurring;
    }
    public final int getCashbackAmount()
    {
        return cashbackAmount;
    }

    /**
     * The total is kept only in the inner purchase, so it is read from there.
     */
    public final int getTotalAmount()
    {
        return purchase.getTotalAmount();
    }

    public final int getTipAmount()
    {
        return purchase.getTipAmount();
    }

    public String getVoiceAuthCode() { return authCode; }

    public String getPan()
    {
        return purchase.getPan();
    }

    /**
     * Forwards to the inner purchase so the PAN is stored in one place.
     */
    public void setPan(String pan)
    {
        purchase.setPan(pan);
    }

    /**
     * Same layout as a plain purchase except for the transaction type; a null or non-numeric
     * transaction id makes Long.parseLong throw NumberFormatException.
     */
    @Override
    TLVList buildTLVList()
    {
        LOG.trace("Building TLV");

        TLVList tlvList = createBaseTLV(parentMerchant);

        tlvHelper.appendBCD(tlvList, TLVTag.TRANSACTION_ID, tlvHelper.getBCD(Long.parseLong(getTransactionId())));
        tlvHelper.append(tlvList, TLVTag.TRANSACTION_TYPE, TransactionType.PURCHASE_WITH_CASHBACK.getValue());
        appendCashbackTags(tlvList);

        if (getServerRequestId() != null)
        {
            tlvHelper.append(tlvList, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }

        return tlvList;
    }

    /**
     * The total and cashback amounts are always appended, even though only cashback carries a
     * minimum of 1. The tip is appended only when it is above 0.
     */
    private void appendCashbackTags(TLVList tlv)
    {
        tlvHelper.append(tlv, TLVTag.AMOUNT_AUTHORIZED, getTotalAmount());
        tlvHelper.append(tlv, TLVTag.AMOUNT_CASHBACK, getCashbackAmount());

        if (getTipAmount() > 0)
        {
            tlvHelper.append(tlv, TLVTag.AMOUNT_TIP, getTipAmount());
        }

        if (getPan() != null)
        {
            tlvHelper.append(tlv, TLVTag.PAN, getPan());
        }

        // A voice authorization code is padded as in a plain purchase.
        if (authCode != null)
        {
            tlvHelper.append(tlv, TLVTag.AUTHORIZATION_CODE, StringUtils.rightPad(authCode, PurchaseRequest.AUTHCODE_SIZE));
        }

        // Uses this object's flag, not the inner purchase's.
        if (isRecurring)
        {
            tlvHelper.append(tlv, TLVTag.RECURRING_OPTION, RecurringOption.ENABLED.getValue());
        }
    }
}
