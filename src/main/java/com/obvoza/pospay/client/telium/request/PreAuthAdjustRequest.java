package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;
import com.obvoza.pospay.client.telium.util.ByteHelper;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the amount of an earlier pre-authorization.
 * The fields are read from the financial request: the POS reference is the transaction id, and
 * the payload holds the base tags, TRANSACTION_ID, TRANSACTION_TYPE ADJUST_PREAUTH, AMOUNT_AUTHORIZED,
 * ADDITIONAL_RESPONSE_DATA_P44 with the pre-auth id as sub-field 01 ("01", two-digit length, id;
 * NUL-padded like every text tag), the card token (CARD_TOKEN), the ARN
 * (AUTHORIZATION_REFERENCE_NUMBER) and a keyed-in PAN when present, and ECHO_DATA.
 */
public class PreAuthAdjustRequest extends AbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(PreAuthAdjustRequest.class);

    @Min(1)
    private final int amount;

    /**
     * Leaves room for the sub-field id and length within the P44 tag.
     */
    @NotNull
    @Size(max = 94)
    private final String preAuthId;

    @Size(max = 35)
    private final String cardToken;

    private final String arn;

    private final String pan;

    private final Merchant parentMerchant;

    /**
     * It is fixed per instance, so ClosePreAuthRequest reuses buildTLVList unchanged.
     */
    private final TransactionType transactionType;

    public PreAuthAdjustRequest(Long serverRequestId, Merchant parentMerchant, FinancialRequest financialRequest) {
        this(serverRequestId, parentMerchant, financialRequest, TransactionType.ADJUST_PREAUTH);
    }

    /**
     * For a transaction with the same fields under another transaction type.
     */
    protected PreAuthAdjustRequest(Long serverRequestId, Merchant parentMerchant, FinancialRequest financialRequest,
            TransactionType transactionType) {
        super(serverRequestId, financialRequest.getPosRef());
        this.transactionType = transactionType;
        this.validator = new DefaultRequestValidator();
        this.parentMerchant = parentMerchant;
        // The amount is read once, here; getAmount() must not return null.
        this.amount = financialRequest.getAmount().getValue();
        this.preAuthId = financialRequest.getPreAuthId();
        this.cardToken = financialRequest.getCardToken();
        this.arn = financialRequest.getArn();
        // Only keyed-in card data gives a PAN; otherwise the PAN tag is left out.
        this.pan = financialRequest.getManualCardData() != null ? financialRequest.getManualCardData().getPan() : null;
        setMerchantId(financialRequest.getMerchantId());
        setOrderId(financialRequest.getOrderId());
    }

    @Override
    TLVList buildTLVList() {
        LOG.trace("Building TLV");
        TLVList tlvList = createBaseTLV(parentMerchant);
        // A non-numeric POS reference makes Long.parseLong throw NumberFormatException here.
        tlvHelper.appendBCD(tlvList, TLVTag.TRANSACTION_ID, tlvHelper.getBCD(Long.parseLong(getTransactionId())));
        tlvHelper.append(tlvList, TLVTag.TRANSACTION_TYPE, transactionType.getValue());
        tlvHelper.append(tlvList, TLVTag.AMOUNT_AUTHORIZED, amount);
        // For the pre-auth id "ABC123" the value is "0106ABC123". An id of 94 characters gives
        // "0194" plus the id, 98 characters in all. This line throws on a null id, which is why
        // the field is @NotNull.
        tlvHelper.append(tlvList, TLVTag.ADDITIONAL_RESPONSE_DATA_P44,
                "01" + String.format("%02d", preAuthId.length()) + preAuthId);
        if (cardToken != null) {
            tlvHelper.append(tlvList, TLVTag.CARD_TOKEN, cardToken);
        }
        if (arn != null) {
            // The ARN is typed in by the cashier, so it goes out at its own length rather than
            // the tag's fixed ten characters.
            tlvList.append(TLVTag.AUTHORIZATION_REFERENCE_NUMBER.getId(), new ByteHelper().getByteArray(arn, arn.length()));
        }
        if (pan != null) {
            tlvHelper.append(tlvList, TLVTag.PAN, pan);
        }
        if (getServerRequestId() != null) {
            // The terminal echoes ECHO_DATA back, so its answer can be matched to the stored
            // server request.
            tlvHelper.append(tlvList, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }
        return tlvList;
    }
}
