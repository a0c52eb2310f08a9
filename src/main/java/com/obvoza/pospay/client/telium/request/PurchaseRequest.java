/*
 * Holds a purchase's amounts and optional card data and turns them into a TLV list for the
 * terminal. The constructors fix the total, the tip and the voice authorization code. The PAN and
 * the read card id are set later through setters, so they must be set before buildTLVList runs to
 * be sent. buildTLVList starts from the merchant's base TLV and adds the transaction id and the
 * purchase type, then the purchase tags, then echo data when a server request id exists. Each
 * optional tag is added only when its value is present.
 */
package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.RecurringOption;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

import javax.validation.constraints.Min;
import javax.validation.constraints.Size;

import org.apache.commons.lang.StringUtils;
import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurchaseRequest extends AbstractRequest
{
    private static final Logger LOG = LoggerFactory.getLogger(PurchaseRequest.class);
    /**
     * Maximum length of a voice authorization code; shorter codes are right-padded with spaces to
     * this length, and the cashback request reuses the same size.
     */
    static final int AUTHCODE_SIZE = 6;

    /**
     * Bean Validation constraint: a total below 1 is reported as a violation when this object is
     * validated.
     */
    @Min(1)
    private final int totalAmount;

    private final int tipAmount;

    @Size(max = AUTHCODE_SIZE)
    private final String authCode;

    /**
     * Card number set after construction; while it stays null no PAN tag is sent.
     */
    private String pan;

    private Merchant parentMerchant;

    private boolean isRecurring = false;

    /**
     * Kept as text and parsed only when the TLV is built; null leaves the read card tag out.
     */
    private String readCardId = null;

    /**
     * No server request id or transaction id reaches the superclass, and there is no merchant or
     * recurring flag, so buildTLVList passes a null merchant and depends on superclass defaults
     * for the ids.
     */
    public PurchaseRequest(int totalAmount)
    {
        this.validator = new DefaultRequestValidator();
        this.totalAmount = totalAmount;
        this.tipAmount = 0;
        this.authCode = null;
    }

    public PurchaseRequest(Long serverRequestId, String transactionId, int totalAmount, Merchant parentMerchant, boolean isRecurring)
    {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.totalAmount = totalAmount;
        this.tipAmount = 0;
        this.authCode = null;
        this.parentMerchant = parentMerchant;
        this.isRecurring = isRecurring;
    }

    public PurchaseRequest(Long serverRequestId, String transactionId, int totalAmount, int tipAmount, String authCode, Merchant parentMerchant, boolean isRecurring)
    {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.totalAmount = totalAmount;
        this.tipAmount = tipAmount;
        this.authCode = authCode;
        this.parentMerchant = parentMerchant;
        this.isRecurring = isRecurring;
    }

    public PurchaseRequest(Long serverRequestId, String transactionId, int totalAmount, int tipAmount, Merchant parentMerchant, boolean isRecurring)
    {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.totalAmount = totalAmount;
        this.tipAmount = tipAmount;
        this.authCode = null;
        this.parentMerchant = parentMerchant;
        this.isRecurring = isRecurring;
    }

    public PurchaseRequest(Long serverRequestId, String transactionId, int totalAmount, String authCode, Merchant parentMerchant, boolean isRecurring)
    {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.totalAmount = totalAmount;
        this.tipAmount = 0;
        this.authCode = authCode;
        this.parentMerchant = parentMerchant;
        this.isRecurring = isRecurring;
    }

    /**
     * Package-private constructors let callers in this package supply their own validator in place
     * of DefaultRequestValidator.
     */
    PurchaseRequest(int totalAmount, RequestValidator validator, Merchant merchant)
    {
        this.validator = validator;
        this.totalAmount = totalAmount;
        this.tipAmount = 0;
        this.authCode = null;
        this.parentMerchant = merchant;
    }

    PurchaseRequest(String transactionId, int totalAmount, RequestValidator validator, Merchant merchant)
    {
        super(transactionId);
        this.validator = validator;
        this.totalAmount = totalAmount;
        this.tipAmount = 0;
        this.authCode = null;
        this.parentMerchant = merchant;
    }

    public final int getTotalAmount()
    {
        return totalAmount;
    }

    public int getTipAmount()
    {
        return tipAmount;
    }

    public String getVoiceAuthCode()
    {
        return authCode;
    }

    public void setPan(String pan)
    {
        this.pan = pan;
    }

    public String getPan()
    {
        return pan;
    }

    public void setReadCardId(String readCardId)
    {
        this.readCardId = readCardId;
    }

    /**
     * The transaction id must be decimal text: "123" parses to 123 before BCD encoding, while a
     * null or non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    @Override
    TLVList buildTLVList()
    {
        LOG.trace("Building TLV");

        TLVList tlvList = createBaseTLV(parentMerchant);

        tlvHelper.appendBCD(tlvList, TLVTag.TRANSACTION_ID, tlvHelper.getBCD(Long.parseLong(getTransactionId())));
        tlvHelper.append(tlvList, TLVTag.TRANSACTION_TYPE, TransactionType.PURCHASE.getValue());
        appendPurchaseTags(tlvList);

        if (getServerRequestId() != null)
        {
            tlvHelper.append(tlvList, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }

        return tlvList;
    }

    /**
     * The authorized amount is always appended; the other tags depend on their values, so a tip of
     * 0 or less is left out.
     */
    private void appendPurchaseTags(TLVList tlv)
    {
        tlvHelper.append(tlv, TLVTag.AMOUNT_AUTHORIZED, totalAmount);

        if (tipAmount > 0)
        {
            tlvHelper.append(tlv, TLVTag.AMOUNT_TIP, tipAmount);
        }

        if (authCode != null)
        {
            // rightPad adds spaces up to six characters, so "AB12" is sent as "AB12" plus two
            // spaces; a longer code is passed unchanged because rightPad never truncates.
            tlvHelper.append(tlv, TLVTag.AUTHORIZATION_CODE, StringUtils.rightPad(authCode, AUTHCODE_SIZE));
        }

        if (pan != null)
        {
            tlvHelper.append(tlv, TLVTag.PAN, pan);
        }

        if (isRecurring)
        {
            tlvHelper.append(tlv, TLVTag.RECURRING_OPTION, RecurringOption.ENABLED.getValue());
        }

        if (readCardId != null)
        {
            // Non-numeric text throws NumberFormatException here; "-1" parses but fails the check
            // below and is skipped.
            int iReadCardId = Integer.parseInt(readCardId);
            if (iReadCardId >= 0)
            {
                tlvHelper.append(tlv, TLVTag.READ_CARD_ID, iReadCardId);
            }
        }
    }
}
