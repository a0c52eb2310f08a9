/*
 * Builds the customer and merchant receipt texts for a finished transaction and stores them on
 * that transaction. createReceipt first clears any earlier receipts. It has ReceiptUtils build a
 * ReceiptVo with status 0 for approved and 1 otherwise, and copies contactless, BLE and card token
 * details from the terminal response. It then fills in card and EMV data through setAdditionalData
 * and reformats the pre-auth id, in that order, before the template builder renders both receipts
 * with the configured profile. setAdditionalData reads the transaction's additional data and may
 * change the receipt type for signature-verified transactions. It also uses a locale-specific
 * formatting helper to turn raw codes into receipt text.
 */
package com.obvoza.pospay.client.telium.receipt.impl;

import com.obvoza.pospay.client.api.AuthorizationMethod;
import com.obvoza.pospay.client.commons.util.ReceiptVo;
import com.obvoza.pospay.client.core.preauth.PreAuthRequestHelper;
import com.obvoza.pospay.client.data.model.AdditionalTransactionData;
import com.obvoza.pospay.client.data.model.ReversalInvocation;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.dialog.generic.impl.GenericMessageHelper;
import com.obvoza.pospay.client.receipt.BaseReceiptFormattingHelper;
import com.obvoza.pospay.client.receipt.ReceiptFormattingHelperFactory;
import com.obvoza.pospay.client.receipt.ReceiptText;
import com.obvoza.pospay.client.receipt.ReceiptUtils;
import com.obvoza.pospay.client.receipt.TemplateReceiptBuilder;
import com.obvoza.pospay.client.telium.receipt.ReceiptHandler;
import com.obvoza.pospay.client.telium.response.CompleteResponse;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component(value = "receiptHandler")
public class DefaultReceiptHandler implements ReceiptHandler {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultReceiptHandler.class);

	@Autowired
	private ReceiptUtils receiptUtils;

	@Autowired
	private TemplateReceiptBuilder templateReceiptBuilder;

	/**
	 * Passed unchanged to the template builder on every call; the setter lets callers replace the
	 * injected value.
	 */
	@Value("${receiptProfile}")
	private Integer receiptProfile;

	@Autowired
	private PreAuthRequestHelper preAuthRequestHelper;

	@Autowired
	private GenericMessageHelper genericMessageHelper;

	@Value("${uniqueP37.enabled}")
	private boolean uniqueP37Enabled;


	/**
	 * When false, signature-verified transactions may get their receipt type replaced in
	 * setAdditionalData; when true that swap is skipped entirely.
	 */
	@Value("${receipt.useNewReceipt}")
	private boolean useNewReceipt;

	/**
	 * Selects the formatting helper used for entry mode, authorisation method, card usage and
	 * verification method text.
	 */
	@Value("${locale}")
	Locale locale;

	public void setReceiptProfile(final Integer receiptProfile) {
		this.receiptProfile = receiptProfile;
	}

	@Override
	public Transaction createReceipt(final Transaction transaction, final CompleteResponse response) {

		// Clearing first means that if anything below throws, the transaction is left with no
		// receipts rather than with receipts from an earlier call.
		transaction.setCustomerReceipt(null);
		transaction.setMerchantReceipt(null);

		// 0 = approved, 1 = declined
		final int receiptStatus = transaction.isApproved() ? 0 : 1;
		final ReceiptVo receiptVo = receiptUtils.createReceiptVo(transaction, receiptStatus);

		// Response values only overwrite the value object when present; a null leaves the field as
		// createReceiptVo returned it.
		if (response.getContactless() != null) {
			receiptVo.setContactless(response.getContactless());
		}

		if (response.isBleTransaction()) {
			receiptVo.setBleReceipt(true);
			if (response.getDankortBleWalletName() != null) {
				receiptVo.setBleWalletName(response.getDankortBleWalletName());
			}
		}

		if (response.getCardToken() != null) {
			receiptVo.setCardToken(response.getCardToken());
		}

		// The order matters: all fields must be on the value object before buildReceipt reads it,
		// and the pre-auth id is reformatted from the value createReceiptVo stored.
		setAdditionalData(receiptVo, transaction);

		formatPreAuthId(receiptVo);

		final ReceiptText receiptText = templateReceiptBuilder.buildReceipt(transaction, receiptVo, receiptProfile);

		transaction.setCustomerReceipt(receiptText.getCustomerReceipt());
		transaction.setMerchantReceipt(receiptText.getMerchantReceipt());

		if (transaction.getCustomerReceipt() != null) {
			// The line separator is prepended so the multi-line receipt starts on its own line in
			// the log.
			LOG.debug(System.getProperty("line.separator") + transaction.getCustomerReceipt());
		} else {
			LOG.debug("Customer receipt was null");
		}

		if (transaction.getMerchantReceipt() != null) {
			LOG.debug(System.getProperty("line.separator") + transaction.getMerchantReceipt());
		} else {
			LOG.debug("Merchant receipt was null");
		}

		return transaction;
	}

	/**
	 * The additional transaction data is dereferenced without a null check, so the transaction
	 * must carry it.
	 */
	private void setAdditionalData(final ReceiptVo receiptVo, final Transaction transaction) {
		final AdditionalTransactionData addTransData = transaction.getAdditionalTransactionData();

		// With unique P37 enabled, the transaction id is used as the retrieval reference number
		// instead of the P37 value.
		if (uniqueP37Enabled) {
			receiptVo.setRetrievalReferenceNumber(addTransData.getTransactionId());
		} else {
			receiptVo.setRetrievalReferenceNumber(addTransData.getRetrievalReferenceNumber());
		}

		// These EMV fields are copied as they are, including nulls, whereas the card product name
		// only replaces the issuer name when it is present.
		receiptVo.setAid(addTransData.getAid());

		if (addTransData.getCardProductName() != null) {
			receiptVo.setCardIssName(addTransData.getCardProductName());
		}

		receiptVo.setTerminalVerificationResults(addTransData.getTerminalVerificationResults());
		receiptVo.setTransactionStatusInformation(addTransData.getTransactionStatusInformation());
		receiptVo.setCryptogram(addTransData.getCryptogram());
		receiptVo.setAed(addTransData.getAed());
		receiptVo.setAtc(addTransData.getAtc());
		receiptVo.setPsn(addTransData.getPsn());

		// Swap rules: a withdrawal (or a manual reversal of one) with type "13" becomes "14", and
		// any other type is kept. For other services, an approved transaction becomes type "3"
		// unless it is a manual reversal, and a declined one is left alone. Example: an approved,
		// signature-verified purchase with type "1" ends up as "3".
		if (!useNewReceipt && "@".equals(addTransData.getVerificationMethod())) {
			LOG.debug("Signature verification, possible swap of receipt type");

			if (isWithdrawal(transaction)) {
				if ("13".equals(receiptVo.getReceiptType())) {
					LOG.debug("Replacing receipt type " + receiptVo.getReceiptType() + " with "
							+ "14");
					receiptVo.setReceiptType("14");
				}
			} else {
				if (transaction.isApproved()) {
						if(transaction.getRequest().getServiceName().equalsIgnoreCase("ManReversal")){
							LOG.debug("Manual Reversal Transaction, will not swap receitp type");
						}else{
							LOG.debug("Replacing receipt type " + receiptVo.getReceiptType() + " with "
									+ String.valueOf(3));
							receiptVo.setReceiptType(String.valueOf(3));
						}
				}
			}
		}

		// A helper is fetched on each call, using the injected message helper and locale.
		BaseReceiptFormattingHelper helper = ReceiptFormattingHelperFactory.getHelper(genericMessageHelper, locale);


		final String posEntryMode = helper.parsePosEntryMode(addTransData.getPosEntryMode());
		receiptVo.setPosEntryMode(posEntryMode);

		final String serviceName = transaction.getRequest().getServiceName();
		// The service name is passed along so the helper can word the method differently per
		// service.
		final String authMethod = helper.getAuthorisationMethod(addTransData.getAuthorisationMethod(), serviceName);
		receiptVo.setAuthorisationMethod(authMethod);

		receiptVo.setAuthorisingEntity(addTransData.getAuthorisingEntity());

		String usageMethod = helper.getCardUsage(addTransData.getAccountType(), serviceName);
		receiptVo.setUsageMethod(usageMethod);

		// The second argument is true only when the raw authorisation method equals the text of
		// AuthorizationMethod.ONLINE.
		String verificationMethod = helper.parseVerificationMethod(addTransData.getVerificationMethod(), AuthorizationMethod.ONLINE.toString().equals(addTransData.getAuthorisationMethod()));
		receiptVo.setVerificationMethod(verificationMethod);

		// The raw account type feeds both the formatted usage method above and the unformatted
		// account option here.
		receiptVo.setAccountOption(addTransData.getAccountType());
		receiptVo.setLoar(addTransData.getLoar());

		receiptVo.setCardVerificationResult(addTransData.getCardVerificationResult());
	}

	/**
	 * For a manual reversal, the request is cast to ReversalInvocation and its original service
	 * name is checked, so reversing a Withdrawal also counts. Any other request is judged by its
	 * own service name.
	 */
	private boolean isWithdrawal(Transaction transaction) {
		ServerRequest request = transaction.getRequest();
		boolean isManualReversal = request.getServiceName().equals("ManReversal");
		String serviceName = isManualReversal ? ((ReversalInvocation) request).getOriginalServiceName() : request.getServiceName();
		return serviceName.equals("Withdrawal");
	}

    private void formatPreAuthId(final ReceiptVo receiptVo) {
    	final String preAuthId = receiptVo.getPreAuthId();
    	// Null or empty ids are left untouched; only a non-empty id is passed to the pre-auth
    	// helper for formatting.
    	if(preAuthId!=null && !preAuthId.equals("")) {
	    	final String formattedPreAuthId = preAuthRequestHelper.formatPreAuthIdForResponse(preAuthId);
			receiptVo.setPreAuthId(formattedPreAuthId);
    	}
    }

}
