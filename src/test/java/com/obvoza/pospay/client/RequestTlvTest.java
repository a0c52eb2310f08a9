/*
 * Builds each financial request, unpacks its getTLVPack bytes with TLVList, reads tags back
 * through TLVHelper, and checks which requests isValid refuses. check asserts the tags every
 * request shares: the transaction type, a BCD transaction id from the posRef, echo data from the
 * first constructor argument, and an amount tag present only when an amount is expected. ecr
 * builds the FinancialRequest from which pre-auth changes, late debit, late credit and withdrawal
 * take their ids, token and card.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.ManualCardData;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;
import com.obvoza.pospay.client.telium.request.AbstractRequest;
import com.obvoza.pospay.client.telium.request.BalanceRequest;
import com.obvoza.pospay.client.telium.request.ClosePreAuthRequest;
import com.obvoza.pospay.client.telium.request.DeletePreAuthRequest;
import com.obvoza.pospay.client.telium.request.LateCreditRequest;
import com.obvoza.pospay.client.telium.request.LateDebitRequest;
import com.obvoza.pospay.client.telium.request.PreAuthAdjustRequest;
import com.obvoza.pospay.client.telium.request.PreAuthorizationRequest;
import com.obvoza.pospay.client.telium.request.RefundRequest;
import com.obvoza.pospay.client.telium.request.ReversalRequest;
import com.obvoza.pospay.client.telium.request.WithdrawalRequest;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;

import org.jpos.iso.ISOException;
import org.jpos.tlv.TLVList;
import org.junit.jupiter.api.Test;

/**
 * The TLV each financial request gives the terminal, read back as the terminal reads it, and the
 * requests the validator keeps from being sent.
 */
class RequestTlvTest {

    private static final TLVHelper TLV = new TLVHelper();
    private static final String PAN = "4111111111111111";
    private static final Merchant MERCHANT = new Merchant(10203040, 1020304);

    @Test
    void eachFinancialRequestCarriesTheTagsTheTerminalNeeds() throws ISOException {
        // One ECR request holding a pre-auth id, a token, an ARN and a keyed card serves every
        // request built from it below.
        FinancialRequest ecr = ecr(2500, "PA77", "TOKEN1");
        ecr.setArn("ARN123");
        ecr.setManualCardData(new ManualCardData(PAN, "1230"));

        RefundRequest refund = new RefundRequest(7L, "000000000042", 2500, MERCHANT);
        refund.setPan(PAN);
        assertEquals(PAN, text(check(refund, TransactionType.REFUND, 2500), TLVTag.PAN));
        TLVList reversal = check(new ReversalRequest(7L, "000000000042", MERCHANT), TransactionType.REVERSAL, null);
        // Reversal names the transaction to reverse by the posRef's number, 42, in BCD, and it
        // carries no amount.
        assertEquals(42, TLV.getLongFromBCD(reversal, TLVTag.TRANSACTION_ID_TO_REVERSE));
        TLVList balance = check(new BalanceRequest(7L, PAN, MERCHANT, "000000000042"), TransactionType.BALANCE, null);
        assertEquals(PAN, text(balance, TLVTag.PAN));
        PreAuthorizationRequest preAuth = new PreAuthorizationRequest(7L, "000000000042", 2500, MERCHANT);
        preAuth.setVoiceAuthCode("12");
        // A two-character voice code is padded with spaces to six characters.
        assertEquals("12    ", text(check(preAuth, TransactionType.PREAUTH, 2500), TLVTag.AUTHORIZATION_CODE));

        // Adjust, close and delete all carry the pre-auth id in the P44 tag and the card token,
        // but delete carries no amount tag.
        for (TLVList preAuthChange : new TLVList[]{
                check(new PreAuthAdjustRequest(7L, MERCHANT, ecr), TransactionType.ADJUST_PREAUTH, 2500),
                check(new ClosePreAuthRequest(7L, MERCHANT, ecr), TransactionType.CLOSE_PREAUTH, 2500),
                check(new DeletePreAuthRequest(7L, MERCHANT, ecr(0, "PA77", "TOKEN1")), TransactionType.DELETE_PREAUTH, null)}) {
            // The id follows a four-character prefix in the tag's text.
            assertEquals("0104PA77", text(preAuthChange, TLVTag.ADDITIONAL_RESPONSE_DATA_P44));
            assertEquals("TOKEN1", text(preAuthChange, TLVTag.CARD_TOKEN));
        }
        // Close also passes on the ARN set on the ECR request.
        assertEquals("ARN123", text(check(new ClosePreAuthRequest(7L, MERCHANT, ecr), TransactionType.CLOSE_PREAUTH, 2500),
                TLVTag.AUTHORIZATION_REFERENCE_NUMBER));

        assertEquals("TOKEN1", text(check(new LateDebitRequest(7L, MERCHANT, ecr), TransactionType.LATE_DEBIT, 2500), TLVTag.CARD_TOKEN));
        // Late credit takes its PAN from the keyed card data, while late debit sends the token.
        assertEquals(PAN, text(check(new LateCreditRequest(7L, MERCHANT, ecr), TransactionType.LATE_CREDIT, 2500), TLVTag.PAN));
        TLVList withdrawal = check(new WithdrawalRequest(7L, ecr, MERCHANT, true), TransactionType.CASH_WITHDRAWAL, 2500);
        // The Merchant constructor values come back as text in the withdrawal's MERCHANT_ID and
        // TERMINAL_ID tags.
        assertEquals("10203040", text(withdrawal, TLVTag.MERCHANT_ID));
        assertEquals("1020304", text(withdrawal, TLVTag.TERMINAL_ID));
    }

    @Test
    void theValidatorRejectsWhatTheTerminalCannotTake() {
        // A refund of 1 passes and a refund of 0 fails. A two-digit posRef fails where the
        // twelve-digit one passes.
        assertTrue(new RefundRequest(7L, "000000000042", 1, MERCHANT).isValid());
        assertFalse(new RefundRequest(7L, "000000000042", 0, MERCHANT).isValid());
        assertFalse(new RefundRequest(7L, "42", 100, MERCHANT).isValid());
        // A withdrawal with amount 0 is refused.
        assertFalse(new WithdrawalRequest(7L, ecr(0, null, null), MERCHANT, false).isValid());
        PreAuthorizationRequest preAuth = new PreAuthorizationRequest(7L, "000000000042", 100, MERCHANT);
        // A seven-character voice code is refused, one more than the six it is padded to.
        preAuth.setVoiceAuthCode("1234567");
        assertFalse(preAuth.isValid());
        // Delete passes with a pre-auth id and no token, and fails with neither.
        assertTrue(new DeletePreAuthRequest(7L, MERCHANT, ecr(0, "PA77", null)).isValid());
        assertFalse(new DeletePreAuthRequest(7L, MERCHANT, ecr(0, null, null)).isValid());
        // A late debit with a 36-character token and no pre-auth id is refused.
        assertFalse(new LateDebitRequest(7L, MERCHANT, ecr(100, null, "T".repeat(36))).isValid());
    }

    @Test
    void aDisplayMessageIsPrintedAsText() {
        TLVList tlv = new TLVList();
        tlv.append(TLVTag.ECR_TAG_DISPLAY_MESSAGE.getId(), "Insert or swipe the card".getBytes());
        // printableTlvList shows the display message tag's bytes as readable text.
        assertTrue(TLVTag.printableTlvList(tlv).contains("Insert or swipe the card"));
    }

    private static FinancialRequest ecr(int amount, String preAuthId, String cardToken) {
        // The posRef ends in 42, the value check expects as the transaction id.
        FinancialRequest ecr = new FinancialRequest(amount, "578", 0, 0, "000000000042");
        ecr.setPreAuthId(preAuthId);
        ecr.setCardToken(cardToken);
        return ecr;
    }

    /**
     * Checks the tags every financial request has and returns the whole list.
     */
    private static TLVList check(AbstractRequest request, TransactionType type, Integer amount) throws ISOException {
        TLVList tlv = new TLVList();
        tlv.unpack(request.getTLVPack());
        // The class name labels each assertion so that a failure names the request.
        String name = request.getClass().getSimpleName();
        assertEquals(type.getValue(), TLV.getInt(tlv, TLVTag.TRANSACTION_TYPE), name);
        assertEquals(42, TLV.getLongFromBCD(tlv, TLVTag.TRANSACTION_ID), name);
        assertEquals(7, TLV.getLong(tlv, TLVTag.ECHO_DATA), name);
        // Passing null asserts that the amount tag is absent, not merely left unchecked.
        assertEquals(amount != null, tlv.hasTag(TLVTag.AMOUNT_AUTHORIZED.getId()), name);
        if (amount != null) {
            assertEquals(amount, TLV.getInt(tlv, TLVTag.AMOUNT_AUTHORIZED), name);
        }
        return tlv;
    }

    private static String text(TLVList tlv, TLVTag tag) {
        // NUL bytes are stripped so padded values compare as plain text.
        return new String(tlv.getValue(tag.getId())).replace("\0", "");
    }
}
