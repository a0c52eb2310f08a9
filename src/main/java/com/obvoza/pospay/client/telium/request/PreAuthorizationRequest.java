package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

import javax.validation.constraints.Min;
import javax.validation.constraints.Size;

import org.apache.commons.lang.StringUtils;
import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-authorization of an amount: the base tags, TRANSACTION_ID, TRANSACTION_TYPE PREAUTH,
 * AMOUNT_AUTHORIZED, a voice auth code (AUTHORIZATION_CODE) and a keyed-in PAN when set, and
 * ECHO_DATA. The pre-auth id comes back in the P44 of the complete response.
 */
public class PreAuthorizationRequest extends AbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(PreAuthorizationRequest.class);
    /**
     * The size check and the padding both use this value, so they cannot drift apart.
     */
    private static final int AUTHCODE_SIZE = 6;

    @Min(1)
    private final int baseAmount;

    private final Merchant parentMerchant;

    @Size(max = AUTHCODE_SIZE)
    private String voiceAuthCode;

    private String pan;

    public PreAuthorizationRequest(Long serverRequestId, String transactionId, int baseAmount, Merchant parentMerchant) {
        super(serverRequestId, transactionId);
        this.validator = new DefaultRequestValidator();
        this.baseAmount = baseAmount;
        this.parentMerchant = parentMerchant;
    }

    /**
     * This must be set before packing, as buildTLVList reads the field only then.
     */
    public void setVoiceAuthCode(String voiceAuthCode) {
        this.voiceAuthCode = voiceAuthCode;
    }

    /**
     * Set only for a keyed-in card; when it stays null, no PAN tag is sent.
     */
    public void setPan(String pan) {
        this.pan = pan;
    }

    @Override
    TLVList buildTLVList() {
        LOG.trace("Building TLV");
        TLVList tlvList = createBaseTLV(parentMerchant);
        // A non-numeric transaction id makes Long.parseLong throw NumberFormatException here.
        tlvHelper.appendBCD(tlvList, TLVTag.TRANSACTION_ID, tlvHelper.getBCD(Long.parseLong(getTransactionId())));
        tlvHelper.append(tlvList, TLVTag.TRANSACTION_TYPE, TransactionType.PREAUTH.getValue());
        tlvHelper.append(tlvList, TLVTag.AMOUNT_AUTHORIZED, baseAmount);
        if (voiceAuthCode != null) {
            // Padded to the tag's fixed six characters, as PurchaseRequest does.
            tlvHelper.append(tlvList, TLVTag.AUTHORIZATION_CODE, StringUtils.rightPad(voiceAuthCode, AUTHCODE_SIZE));
        }
        if (pan != null) {
            tlvHelper.append(tlvList, TLVTag.PAN, pan);
        }
        if (getServerRequestId() != null) {
            tlvHelper.append(tlvList, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }
        return tlvList;
    }
}
