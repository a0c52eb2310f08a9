/*
 * Builds the plain-text receipts for a transaction. The customer copy is always built, and the
 * merchant copy is built unless profile 2 is asked for. The merchant copy gets a signature line
 * when the receipt type is 3 or 14. render reads the transaction's ServerRequest and the ReceiptVo
 * in a fixed order, and line() drops any detail that is null or empty. The amounts are listed in
 * order of type, loyalty cash can move down beside the loyalty card, and the receipt ends with
 * APPROVED or DECLINED according to the receipt status.
 */
package com.obvoza.pospay.client.receipt;

import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.commons.util.ReceiptVo;
import com.obvoza.pospay.client.data.model.AcquirerResponse;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.util.PanUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Renders receipts as plain text from one template: a line "label value" for every detail the
 * transaction has, the outcome, and on the merchant copy of a receipt to sign a signature line.
 */
@Component
public class TemplateReceiptBuilder implements ReceiptBuilder {

    /** The profile that asks for the customer receipt only. */
    private static final int PROFILE_CUSTOMER_ONLY = 2;

    /**
     * An amount type that has no entry here is printed as "Amount " plus its type, so type 4 gets
     * the label "Amount 4".
     */
    private static final Map<Integer, String> AMOUNT_LABELS = Map.of(0, "Amount", 1, "Cashback", 2, "Tip", 3, "VAT",
            5, "Surcharge", 6, "Loyalty cash", 7, "Gambling");
    private static final int LOYALTY_CASH = 6;

    @Override
    public ReceiptText buildReceipt(Transaction transaction, ReceiptVo receiptVo, int receiptProfile) {
        String customerReceipt = render(transaction, receiptVo, "CUSTOMER COPY", false);
        // With profile 2 the merchant copy stays null, and the signature check is not run at all.
        String merchantReceipt = receiptProfile == PROFILE_CUSTOMER_ONLY ? null
                : render(transaction, receiptVo, "MERCHANT COPY", isToBeSigned(receiptVo));
        return new ReceiptText(customerReceipt, merchantReceipt);
    }

    private String render(Transaction transaction, ReceiptVo vo, String copy, boolean signatureLine) {
        ServerRequest request = transaction.getRequest();
        StringBuilder receipt = new StringBuilder(copy).append('\n');
        if (vo.getMerchantId() != 0) {
            line(receipt, "Merchant", String.valueOf(vo.getMerchantId()));
            line(receipt, "Terminal", String.valueOf(vo.getTerminalId()));
        }
        // A process start of 0 counts as unset, so no date line is printed rather than the epoch.
        if (request.getProcessStart() != 0) {
            line(receipt, "Date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(request.getProcessStart())));
        }
        line(receipt, "POS ref", request.getPosReference());
        line(receipt, "Type", vo.getUsageMethod() != null ? vo.getUsageMethod() : request.getServiceName());
        line(receipt, "Card", vo.getCardIssName());
        // Without track data there is no PAN, and line() then leaves the row out.
        line(receipt, "PAN", request.getTrackData() == null ? null : PanUtils.maskPan(request.getTrackData().getPan()));
        line(receipt, "Entry", vo.getPosEntryMode());
        line(receipt, "Wallet", vo.isBleReceipt() ? vo.getBleWalletName() : null);
        line(receipt, "AID", vo.getAid());
        // The amounts are copied into a list so they can be sorted. The sort by type puts type 0,
        // the amount, first, and leaves the request's own amounts unchanged.
        List<Amount> amounts = new ArrayList<>(request.getAmounts());
        amounts.sort(Comparator.comparingInt(Amount::getType));
        for (Amount amount : amounts) {
            // The loyalty cash amount is skipped only when the ReceiptVo carries its own loyalty
            // cash value. Otherwise it is printed here under the "Loyalty cash" label.
            if (amount.getType() == LOYALTY_CASH && vo.getLoyaltyCashAmount() != null) {
                // shown below, beside the loyalty card
                continue;
            }
            line(receipt, AMOUNT_LABELS.getOrDefault(amount.getType(), "Amount " + amount.getType()),
                    formatAmount(amount.getValue()));
        }
        line(receipt, "Loyalty card", PanUtils.maskPan(vo.getLoyaltyCardNo()));
        line(receipt, "Loyalty cash",
                vo.getLoyaltyCashAmount() == null ? null : formatAmount(Integer.parseInt(vo.getLoyaltyCashAmount())));
        line(receipt, "Auth code", request.getAuthCode());
        line(receipt, "Authorised", vo.getAuthorisationMethod());
        // The response row appears only for an AcquirerResponse. It shows the code alone when
        // there is no text, for example "51 Insufficient funds" or just "51".
        if (transaction.getResponse() instanceof AcquirerResponse) {
            AcquirerResponse response = (AcquirerResponse) transaction.getResponse();
            line(receipt, "Response", response.getResponseText() == null ? response.getResponseCode()
                    : response.getResponseCode() + " " + response.getResponseText());
        }
        line(receipt, "RRN", vo.getRetrievalReferenceNumber());
        line(receipt, "Pre-auth id", vo.getPreAuthId());
        line(receipt, "Card token", vo.getCardToken());
        line(receipt, "Verification", vo.getVerificationMethod());
        line(receipt, "TVR", vo.getTerminalVerificationResults());
        line(receipt, "TSI", vo.getTransactionStatusInformation());
        line(receipt, "ATC", vo.getAtc());
        line(receipt, "AED", vo.getAed());
        line(receipt, "PSN", vo.getPsn());
        line(receipt, "Cryptogram", vo.getCryptogram());
        // A receipt status of 0 prints APPROVED, and any other value prints DECLINED.
        receipt.append(vo.getReceiptStatus() == 0 ? "APPROVED" : "DECLINED").append('\n');
        if (signatureLine) {
            receipt.append("\nSignature ______________________\n");
        }
        return receipt.toString();
    }

    /**
     * Receipt types 3 and 14 are the card and the withdrawal receipt that the cardholder signs.
     */
    private boolean isToBeSigned(ReceiptVo receiptVo) {
        // Writing the literal first means a null receipt type yields no signature line.
        return "3".equals(receiptVo.getReceiptType()) || "14".equals(receiptVo.getReceiptType());
    }

    /**
     * A detail without a value is left out.
     */
    private void line(StringBuilder receipt, String label, String value) {
        if (value != null && !value.isEmpty()) {
            // The label is left-aligned in 14 columns, so "PAN" is followed by 11 spaces. A longer
            // label is not cut.
            receipt.append(String.format("%-14s%s\n", label, value));
        }
    }

    /**
     * Minor units as units with two decimals.
     */
    private String formatAmount(int minorUnits) {
        // The sign is written separately because integer division drops it for small values. For
        // -5, -5/100 is 0 and -5%100 is -5, which gives "-0.05". For 1234 the result is "12.34".
        return String.format("%s%d.%02d", minorUnits < 0 ? "-" : "", Math.abs(minorUnits / 100), Math.abs(minorUnits % 100));
    }
}
