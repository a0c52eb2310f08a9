/*
 * Builds Telium transaction commands from incoming PosPay requests, with one static factory per
 * transaction kind. Purchase, cashback purchase, refund, balance and pre-authorization factories
 * pick a constructor from the request's amounts and voice auth code, then copy optional fields
 * such as manual PAN, merchant id and order id. Cashback purchase, refund and reversal pass the
 * built command through DefaultRequestValidator before the send-merchant-id flag is set, so a
 * validation failure surfaces as an IllegalArgumentException to the caller. The pre-auth adjust,
 * close, delete and late debit/credit factories hand the whole FinancialRequest to the command's
 * constructor and only set that flag. No state is shared between calls.
 */
package com.obvoza.pospay.client.telium.adapter;

import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.core.utils.AmountUtil;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.request.BalanceRequest;
import com.obvoza.pospay.client.telium.request.ClosePreAuthRequest;
import com.obvoza.pospay.client.telium.request.DefaultRequestValidator;
import com.obvoza.pospay.client.telium.request.DeletePreAuthRequest;
import com.obvoza.pospay.client.telium.request.LateCreditRequest;
import com.obvoza.pospay.client.telium.request.LateDebitRequest;
import com.obvoza.pospay.client.telium.request.PreAuthAdjustRequest;
import com.obvoza.pospay.client.telium.request.PreAuthorizationRequest;
import com.obvoza.pospay.client.telium.request.PurchaseRequest;
import com.obvoza.pospay.client.telium.request.PurchaseWithCashbackRequest;
import com.obvoza.pospay.client.telium.request.RefundRequest;
import com.obvoza.pospay.client.telium.request.RequestValidator;
import com.obvoza.pospay.client.telium.request.ReversalRequest;
import com.obvoza.pospay.client.telium.request.TransactionCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosPayRequestAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(PurchaseRequest.class);

    /**
     * Picks one of four PurchaseRequest constructors from two tests: whether the tip is absent or
     * zero, and whether the voice auth code is null or empty. For example, a zero tip and a null
     * code take the amount-only constructor, while a tip of 150 with a non-empty code takes the
     * constructor carrying both tip and code. The amount passed is the one
     * AmountUtil.getBaseAndCashBackAmount returns, not the raw request amount.
     */
    public static PurchaseRequest createPurchaseRequest(long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) throws IllegalArgumentException {
        Amount totalAmount = AmountUtil.getBaseAndCashBackAmount(financialRequest);
        Amount tipAmount = financialRequest.getTipAmount();
        String authCode = financialRequest.getVoiceAuthCode();

        // Each of the four branches below assigns this variable, so it is non-null by the time the
        // optional setters run.
        PurchaseRequest purchaseRequest = null;
        if (amountIsZero(tipAmount)) {
            if (authCodeIsEmpty(authCode)) {
                purchaseRequest = new PurchaseRequest(serverRequestId, financialRequest.getPosRef(), totalAmount.getValue(), parentMerchant, financialRequest.isRecurring());
            } else {
                purchaseRequest = new PurchaseRequest(serverRequestId, financialRequest.getPosRef(), totalAmount.getValue(), authCode, parentMerchant, financialRequest.isRecurring());
            }
        } else {
            if (authCodeIsEmpty(authCode)) {
                purchaseRequest = new PurchaseRequest(serverRequestId, financialRequest.getPosRef(), totalAmount.getValue(), tipAmount.getValue(), parentMerchant, financialRequest.isRecurring());
            } else {
                purchaseRequest = new PurchaseRequest(serverRequestId, financialRequest.getPosRef(), totalAmount.getValue(), tipAmount.getValue(), authCode, parentMerchant, financialRequest.isRecurring());
            }
        }

        // The PAN is copied only for manually entered card data; without it the command is sent
        // with no PAN set here.
        if (financialRequest.getManualCardData() != null) {
            purchaseRequest.setPan(financialRequest.getManualCardData().getPan());
        }
        // A merchant id of 0 is treated as not given and leaves whatever the constructor set from
        // the parent merchant.
        if (financialRequest.getMerchantId() != 0) {
            purchaseRequest.setMerchantId(financialRequest.getMerchantId());
        }
        // Among these factories, only the plain purchase copies the read card id.
        if (financialRequest.getReadCardId() != null) {
            purchaseRequest.setReadCardId(financialRequest.getReadCardId());
        }
        // The order id is copied unconditionally, so a null order id is passed through as is.
        purchaseRequest.setOrderId(financialRequest.getOrderId());
        // Unlike the cashback purchase and refund factories, this command is returned without
        // going through validateRequest.
        purchaseRequest.setSendMerchantId(sendMerchantIdOnResponse);

        return purchaseRequest;
    }

    /**
     * Splits the amounts instead of combining them: the base amount from AmountUtil.getBaseAmount
     * and the cashback amount go to the constructor as separate values. The same tip and auth-code
     * tests as the plain purchase choose among four constructors. The cashback amount must be
     * non-null, because its getValue is called directly in every branch.
     */
    public static PurchaseWithCashbackRequest createPurchaseWithCashbackRequest(long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) throws IllegalArgumentException {
        Amount totalAmount = AmountUtil.getBaseAmount(financialRequest);
        Amount cashbackAmount = financialRequest.getCashBackAmount();
        Amount tipAmount = financialRequest.getTipAmount();
        String authCode = financialRequest.getVoiceAuthCode();

        PurchaseWithCashbackRequest purchaseWithCashbackRequest = null;
        if (amountIsZero(tipAmount)) {
            if (authCodeIsEmpty(authCode)) {
                purchaseWithCashbackRequest = new PurchaseWithCashbackRequest(serverRequestId, financialRequest.getPosRef(), totalAmount.getValue(), cashbackAmount.getValue(), parentMerchant, financialRequest.isRecurring());
            } else {
                purchaseWithCashbackRequest = new PurchaseWithCashbackRequest(serverRequestId, financialRequest.getPosRef(), totalAmount.getValue(), cashbackAmount.getValue(), authCode, parentMerchant, financialRequest.isRecurring());
            }
        } else {
            if (authCodeIsEmpty(authCode)) {
                purchaseWithCashbackRequest = new PurchaseWithCashbackRequest(serverRequestId, financialRequest.getPosRef(), totalAmount.getValue(), cashbackAmount.getValue(), tipAmount.getValue(), parentMerchant, financialRequest.isRecurring());
            } else {
                purchaseWithCashbackRequest = new PurchaseWithCashbackRequest(serverRequestId, financialRequest.getPosRef(), totalAmount.getValue(), cashbackAmount.getValue(), tipAmount.getValue(), authCode, parentMerchant, financialRequest.isRecurring());
            }
        }

        if (financialRequest.getManualCardData() != null) {
            purchaseWithCashbackRequest.setPan(financialRequest.getManualCardData().getPan());
        }
        if (financialRequest.getMerchantId() != 0) {
            purchaseWithCashbackRequest.setMerchantId(financialRequest.getMerchantId());
        }
        purchaseWithCashbackRequest.setOrderId(financialRequest.getOrderId());
        // Validation runs after all fields except the send-merchant-id flag are set; if the
        // validator throws, the exception propagates and no command is returned.
        validateRequest(purchaseWithCashbackRequest);
        purchaseWithCashbackRequest.setSendMerchantId(sendMerchantIdOnResponse);

        return purchaseWithCashbackRequest;
    }

    /**
     * Refunds use the request amount as given, with no tip, cashback or auth code. The amount must
     * be non-null, since its value is read directly.
     */
    public static RefundRequest createRefundRequest(long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) throws IllegalArgumentException {

        // Only a cashback value above 0 is rejected; a null or zero cashback passes. The rejection
        // wraps a TransactionRejectedException with code 1541 inside the IllegalArgumentException
        // so callers can recover the code.
        if (financialRequest.getCashBackAmount() != null && financialRequest.getCashBackAmount().getValue() > 0) {
            throw new IllegalArgumentException(new TransactionRejectedException(1541, "Cashback in refunds is not allowed."));
        }

        Amount totalAmount = financialRequest.getAmount();
        RefundRequest teliumRefundRequest = new RefundRequest(serverRequestId, financialRequest.getPosRef(), totalAmount.getValue(), parentMerchant);
        if (financialRequest.getMerchantId() != 0) {
            teliumRefundRequest.setMerchantId(financialRequest.getMerchantId());
        }
        if (financialRequest.getManualCardData() != null) {
            teliumRefundRequest.setPan(financialRequest.getManualCardData().getPan());
        }
        teliumRefundRequest.setOrderId(financialRequest.getOrderId());
        // Fields are filled in before validation so the validator checks the complete command.
        validateRequest(teliumRefundRequest);
        teliumRefundRequest.setSendMerchantId(sendMerchantIdOnResponse);

        return teliumRefundRequest;
    }

    /**
     * Takes the general PosPayRequest rather than a FinancialRequest, since the reversal command
     * is built only from the POS reference, the parent merchant and an optional merchant id.
     */
    public static ReversalRequest createReversalRequest(long serverRequestId, PosPayRequest reversalRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) throws IllegalArgumentException {
        ReversalRequest teliumReversalRequest = new ReversalRequest(serverRequestId, reversalRequest.getPosRef(), parentMerchant);
        if (reversalRequest.getMerchantId() != 0) {
            teliumReversalRequest.setMerchantId(reversalRequest.getMerchantId());
        }
        // Validation again runs before the send-merchant-id flag is set, matching the cashback and
        // refund factories.
        validateRequest(teliumReversalRequest);
        teliumReversalRequest.setSendMerchantId(sendMerchantIdOnResponse);
        return teliumReversalRequest;
    }

    /**
     * The server request id is a boxed Long here, unlike the other factories, and is passed on
     * unchanged. No amount is read, and the command is not validated.
     */
    public static BalanceRequest createBalanceRequest(Long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) {
        BalanceRequest balanceRequest;
        // Manual card data selects the constructor that takes the PAN; otherwise the constructor
        // without a PAN is used.
        if (financialRequest.getManualCardData() != null) {
            balanceRequest = new BalanceRequest(serverRequestId, financialRequest.getManualCardData().getPan(), parentMerchant, financialRequest.getPosRef());
        } else {
            balanceRequest = new BalanceRequest(serverRequestId, parentMerchant, financialRequest.getPosRef());
        }
        if (financialRequest.getMerchantId() != 0) {
            balanceRequest.setMerchantId(financialRequest.getMerchantId());
        }
        balanceRequest.setOrderId(financialRequest.getOrderId());
        balanceRequest.setSendMerchantId(sendMerchantIdOnResponse);
        return balanceRequest;
    }

    /**
     * Only the base amount from AmountUtil.getBaseAmount is sent; any tip or cashback on the
     * request is not passed to the pre-authorization. A single constructor is used, and the voice
     * auth code is set afterwards instead of choosing a constructor by it.
     */
    public static PreAuthorizationRequest createPreAuthorizationRequest(long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) throws IllegalArgumentException {
        Amount baseAmount = AmountUtil.getBaseAmount(financialRequest);
        PreAuthorizationRequest preAuthorizationRequest = new PreAuthorizationRequest(serverRequestId, financialRequest.getPosRef(), baseAmount.getValue(), parentMerchant);
        // Uses the same null-or-empty test as the purchase factories, so an empty code leaves the
        // field unset.
        if (!authCodeIsEmpty(financialRequest.getVoiceAuthCode())) {
            preAuthorizationRequest.setVoiceAuthCode(financialRequest.getVoiceAuthCode());
        }
        if (financialRequest.getManualCardData() != null) {
            preAuthorizationRequest.setPan(financialRequest.getManualCardData().getPan());
        }
        if (financialRequest.getMerchantId() != 0) {
            preAuthorizationRequest.setMerchantId(financialRequest.getMerchantId());
        }
        preAuthorizationRequest.setOrderId(financialRequest.getOrderId());
        preAuthorizationRequest.setSendMerchantId(sendMerchantIdOnResponse);

        return preAuthorizationRequest;
    }

    /**
     * This and the following pre-auth and late debit/credit factories let the command's
     * constructor read what it needs from the FinancialRequest. Here the adapter only adds the
     * send-merchant-id flag and runs no validation.
     */
    public static PreAuthAdjustRequest createPreAuthAdjustRequest(long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) {
        PreAuthAdjustRequest preAuthAdjustRequest = new PreAuthAdjustRequest(serverRequestId, parentMerchant, financialRequest);
        preAuthAdjustRequest.setSendMerchantId(sendMerchantIdOnResponse);
        return preAuthAdjustRequest;
    }

    public static ClosePreAuthRequest createClosePreAuthRequest(long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) {
        ClosePreAuthRequest closePreAuthRequest = new ClosePreAuthRequest(serverRequestId, parentMerchant, financialRequest);
        closePreAuthRequest.setSendMerchantId(sendMerchantIdOnResponse);
        return closePreAuthRequest;
    }

    public static DeletePreAuthRequest createDeletePreAuthRequest(long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) {
        DeletePreAuthRequest deletePreAuthRequest = new DeletePreAuthRequest(serverRequestId, parentMerchant, financialRequest);
        deletePreAuthRequest.setSendMerchantId(sendMerchantIdOnResponse);
        return deletePreAuthRequest;
    }

    public static LateDebitRequest createLateDebitRequest(long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) {
        LateDebitRequest lateDebitRequest = new LateDebitRequest(serverRequestId, parentMerchant, financialRequest);
        lateDebitRequest.setSendMerchantId(sendMerchantIdOnResponse);
        return lateDebitRequest;
    }

    public static LateCreditRequest createLateCreditRequest(long serverRequestId, FinancialRequest financialRequest, boolean sendMerchantIdOnResponse, Merchant parentMerchant) {
        LateCreditRequest lateCreditRequest = new LateCreditRequest(serverRequestId, parentMerchant, financialRequest);
        lateCreditRequest.setSendMerchantId(sendMerchantIdOnResponse);
        return lateCreditRequest;
    }

    /**
     * Creates a new DefaultRequestValidator on every call. Any IllegalArgumentException it throws
     * passes straight through to the factory's caller.
     */
    private static void validateRequest(TransactionCommand request) throws IllegalArgumentException {
        RequestValidator validator = new DefaultRequestValidator();
        validator.validate(request);
    }

    /**
     * Only null and the exact empty string count as empty, so a whitespace-only code is treated as
     * present and picks the auth-code constructors.
     */
    private static boolean authCodeIsEmpty(String authCode) {
        return authCode == null || authCode.equals("");
    }

    /**
     * A null amount counts as zero, so a missing tip behaves like no tip. Any non-zero value,
     * including a negative one, selects the tip constructors.
     */
    private static boolean amountIsZero(Amount amount) {
        return amount == null || amount.getValue() == 0;
    }
}
