package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;

import javax.validation.constraints.Min;
import javax.validation.constraints.Size;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debit of the card after the purchase itself, e.g. by the card token.
 * The fields are read from the financial request: the POS reference is the transaction id, and
 * the payload holds the base tags, TRANSACTION_ID, TRANSACTION_TYPE LATE_DEBIT, AMOUNT_AUTHORIZED,
 * the card token (CARD_TOKEN) and a keyed-in PAN when present, and ECHO_DATA.
 */
public class LateDebitRequest extends AbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(LateDebitRequest.class);

    @Min(1)
    private final int amount;

    @Size(max = 35)
    private final String cardToken;

    private final String pan;

    private final Merchant parentMerchant;

    /**
     * It is fixed per instance, so LateCreditRequest reuses buildTLVList unchanged.
     */
    private final TransactionType transactionType;

    public LateDebitRequest(Long serverRequestId, Merchant parentMerchant, FinancialRequest financialRequest) {
        this(serverRequestId, parentMerchant, financialRequest, TransactionType.LATE_DEBIT);
    }

    /**
     * For a transaction with the same fields under another transaction type.
     */
    protected LateDebitRequest(Long serverRequestId, Merchant parentMerchant, FinancialRequest financialRequest,
            TransactionType transactionType) {
        super(serverRequestId, financialRequest.getPosRef());
        this.transactionType = transactionType;
        this.validator = new DefaultRequestValidator();
        this.parentMerchant = parentMerchant;
        // The amount is read once, here; getAmount() must not return null.
        this.amount = financialRequest.getAmount().getValue();
        this.cardToken = financialRequest.getCardToken();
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
        if (cardToken != null) {
            tlvHelper.append(tlvList, TLVTag.CARD_TOKEN, cardToken);
        }
        if (pan != null) {
            tlvHelper.append(tlvList, TLVTag.PAN, pan);
        }
        if (getServerRequestId() != null) {
            // ECHO_DATA is added only with a server request id; the terminal echoes it back so the
            // answer can be matched.
            tlvHelper.append(tlvList, TLVTag.ECHO_DATA, getServerRequestId().longValue());
        }
        return tlvList;
    }
}
