package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.commons.util.ResponseVo;
import com.obvoza.pospay.client.core.ReversalUtils;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.model.AcquirerResponse;
import com.obvoza.pospay.client.data.model.ReversalInvocation;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.receipt.ReceiptUtils;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.ReversalRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Manual reversal of the last transaction: it checks that the stored transaction may be reversed,
 * then records and sends a reversal built from its original request.
 */
@Component
public class TeliumReversalService extends TeliumService {

	private static final Logger LOG = LoggerFactory.getLogger(TeliumReversalService.class);

	@Value("${receipt.responseCodeMissingText}")
	private String responseCodeMissingText;

	@Value("${receiptProfile}")
	private int receiptProfile;

	@Autowired
	private ReceiptUtils receiptUtils;
	@Autowired
	private ReversalUtils reversalUtils;

	/**
	 * Setter.
	 *
	 * @param responseCodeMissingText
	 *            new value
	 */
	public void setResponseCodeMissingText(String responseCodeMissingText) {
		this.responseCodeMissingText = responseCodeMissingText;
	}

	/**
	 * Setter.
	 *
	 * @param receiptProfile
	 *            new value
	 */
	public void setReceiptProfile(int receiptProfile) {
		this.receiptProfile = receiptProfile;
	}

	/**
	 * Setter.
	 *
	 * @param receiptUtils
	 *            new value
	 */
	public void setReceiptUtils(ReceiptUtils receiptUtils) {
		this.receiptUtils = receiptUtils;
	}

	/**
	 * Setter.
	 *
	 * @param reversalUtils
	 *            new value
	 */
	public void setReversalUtils(ReversalUtils reversalUtils) {
		this.reversalUtils = reversalUtils;
	}
	
	@Override
	protected String getServiceName() {
		return "ManReversal";
	}

	@Override
	protected void execute(PosPayRequest pospayRequest) throws TransactionException { 
		// Validation runs before any lookup, so a malformed request is rejected without reading
		// the data store.
		validateReversalRequest(pospayRequest);
		Transaction originalTransaction = getTransaction();
		ServerRequest originalRequest = getRequest(originalTransaction);

		try {
			// Check order decides which rejection is reported first. Approval and completion come
			// before service name, amount and posRef.
			checkApprovedAndCompleted(originalTransaction);
			checkServiceName(originalRequest);
			checkAmount(pospayRequest, originalRequest);
			checkPosRef(pospayRequest, originalRequest);
		} catch (TransactionRejectedException e) {
			//If the transaction is rejected when initiating the reversal, set the receipt response.
			LOG.debug("TransactionRejectedException caught, changing receipt response.");
			// Only a rejection from these checks rewrites the stored receipt. Failures from lookup
			// or validation above propagate untouched.
			changeReceiptResponse(originalTransaction);
			//re-throw original exception
			throw e;
		}

		// The reversal is derived from the stored original request, not from the incoming one. The
		// incoming request is used only for the checks and the outgoing message.
		ReversalInvocation reversalInvocation = reversalUtils.createReversal(originalRequest);
		// The id returned here ties the outgoing reversal message to the prepared record.
		long id = prepareTransaction(reversalInvocation);

		ReversalRequest reversalRequest = PosPayRequestAdapter
				.createReversalRequest(id, pospayRequest, sendMerchantId, parentMerchant);
		performTransaction(reversalRequest);
	}

	/**
	 * Checks that the previous transaction was both approved and completed.
	 *
	 * @param originalTransaction
	 *            the transaction
	 * @throws TransactionRejectedException
	 *             is the transaction was either not approved or completed
	 */
	private void checkApprovedAndCompleted(Transaction originalTransaction) throws TransactionRejectedException {
		if (!originalTransaction.isApproved()) {
			throw new TransactionRejectedException("Previous transaction was not approved.");
		} else if (!originalTransaction.isCompleted()) {
			throw new TransactionRejectedException("Previous transaction was not completed.");
		}
	}

	/**
	 * Checks that the previous transaction was not a manual reversal, cash or
	 * balance.
	 *
	 * @param request
	 *            the request to be check
	 * @throws TransactionRejectedException
	 *             is the transaction was any of the above services
	 */
	private void checkServiceName(ServerRequest request) throws TransactionRejectedException {
		// Reversing a manual reversal, a cash transaction or a balance service is refused, all
		// with the same code 1543.
		if (request.getServiceName().equals("ManReversal")) {
			throw new TransactionRejectedException(1543, "Previous transaction was a manual reversal.");
		}
		if (request.getServiceName().equals("Cash")) {
			throw new TransactionRejectedException(1543, "Previous transaction was a cash transaction.");
		}
		if (request.getServiceName().equals("Balance")) {
			throw new TransactionRejectedException(1543, "Previous transaction was a balance service.");
		}
	}

	/**
	 * Checks that the amounts are the same
	 *
	 * @param pospayRequest
	 *            the reversal request from the PED
	 * @param originalRequest
	 *            the original request
	 * @throws TransactionRejectedException
	 *             if the amount does not match
	 */
	private void checkAmount(PosPayRequest pospayRequest, ServerRequest originalRequest)
			throws TransactionRejectedException {
		// A missing or non-"true" config value parses to false, which turns the check off.
		boolean enableReversalAmountCheck = Boolean
				.parseBoolean(configHelper.getConfig("enableReversalAmountCheck"));
		if (enableReversalAmountCheck) {
			LOG.debug("checking amount");
			// The cast assumes validation has already guaranteed a reversal request type.
			int previousAmount = ((com.obvoza.pospay.client.commons.util.ReversalRequest) pospayRequest)
					.getPreviousAmount();
			// If the original has no type 0 amount, this is 0. The check then passes only when the
			// previous amount is also 0.
			int totalAmount = getTotalAmount(originalRequest);
			if (totalAmount != previousAmount) {
				throw new TransactionRejectedException(
						1543,
						"The amount is not the same as in the last transaction.");
			}
		}
	}

	/**
	 * 
	 * Checks that the posRef matches the posRef of the original transaction.
	 * 
	 * @param pospayRequest
	 *            the reversal request from the PED
	 * @param originalRequest
	 *            the original request
	 * @throws TransactionRejectedException
	 *             if the posRef does not match
	 */
	private void checkPosRef(PosPayRequest pospayRequest, ServerRequest originalRequest)
			throws TransactionRejectedException {
		boolean enableReversalPosRefCheck = Boolean
				.parseBoolean(configHelper.getConfig("enableReversalPosRefCheck"));
		if (enableReversalPosRefCheck) {
			LOG.debug("posRef check enabled");
			String posRef = pospayRequest.getPosRef();
			// Leading zeros are stripped from both sides, so "00123" matches "123". An all-zero
			// posRef becomes empty and matches only another all-zero value.
			posRef = posRef.replaceFirst("^0*", "");
			if (!posRef.equals(originalRequest.getPosReference().replaceFirst("^0*", ""))) {
				throw new TransactionRejectedException(1543,
						"The posRef is not the same as in the last transaction.");
			}
		}
	}

	/**
	 * Extracts the total amount from a request.
	 *
	 * @param request
	 *            the request
	 * @return the total amount, or zero if not found
	 */
	private int getTotalAmount(ServerRequest request) {
		if (request != null) {
			// The first amount of type 0 wins, and any later type 0 entries are ignored.
			for (Amount amount : request.getAmounts()) {
				// type 0 is the total amount
				if (amount.getType() == 0) {
					return amount.getValue();
				}
			}
		}
		return 0;
	}

	/**
	 * Gets the transaction that should be reversed.
	 *
	 * @return the transaction
	 * @throws TransactionRejectedException
	 *             if not found
	 */
	private Transaction getTransaction() throws TransactionRejectedException {
		try {
			Transaction originalTransaction = dataStore.getTransactionInScope(
					"myntsdi");
			// A null result and a data access failure both end as a rejection, so callers handle a
			// single exception type.
			if (originalTransaction == null) {
				throw new TransactionRejectedException("Last transaction not found.");
			}
			return originalTransaction;
		} catch (DataAccessException dae) {
			throw new TransactionRejectedException("Unable to retrieve last transaction.", dae);
		}
	}

	/**
	 * Extracts the original request that should be reversed.
	 *
	 * @param transaction
	 *            the transaction
	 * @return the request
	 * @throws TransactionRejectedException
	 *             if not found
	 */
	private ServerRequest getRequest(Transaction transaction) throws TransactionRejectedException {
		ServerRequest originalRequest = transaction.getRequest();
		// Error code 1552 marks a transaction found without its request.
		if (originalRequest == null) {
			throw new TransactionRejectedException(1552,
					"Request for last transaction was not found.");
		}
		LOG.debug("Original " + originalRequest.toString());
		return originalRequest;
	}

	/**
	 * Changes the response of the customer receipt. The response code shown is
	 * controlled by the configuration item "receipt.responseCodeMissingText".
	 *
	 * @param originalTransaction
	 *            the transaction
	 */
	private void changeReceiptResponse(Transaction originalTransaction) {
		try {
			String statusCode = "";
			// Approval, response code and receipts are changed only temporarily, so the receipt
			// can be rendered as declined. They are restored before the final save.
			boolean approved = originalTransaction.isApproved();

			if (originalTransaction.getResponse() instanceof AcquirerResponse) {
				statusCode = ((AcquirerResponse) originalTransaction.getResponse()).getResponseCode();
				((AcquirerResponse) originalTransaction.getResponse()).setResponseCode(responseCodeMissingText);
			}
			// Both receipts are cleared and saved first, so a failure further down leaves no stale
			// receipt stored.
			originalTransaction.setCustomerReceipt(null);
			originalTransaction.setMerchantReceipt(null);
			originalTransaction.setApproved(false);
			dataStore.save(originalTransaction);

			// Argument 1 together with the configured profile selects the receipt variant. Only
			// the customer receipt is regenerated.
			ResponseVo vo = receiptUtils.createReceiptResponse(originalTransaction,
							1, receiptProfile);
			originalTransaction.setCustomerReceipt(vo.getResponseDataPr1());

			// The original approval flag and response code are put back, so the stored transaction
			// keeps its real outcome.
			originalTransaction.setApproved(approved);

			if (originalTransaction.getResponse() instanceof AcquirerResponse) {
				((AcquirerResponse) originalTransaction.getResponse()).setResponseCode(statusCode);
			}

			dataStore.save(originalTransaction);
		} catch (DataAccessException e) {
			// Failure is only logged, so the caller's rejection is still thrown as the original
			// exception.
			LOG.warn("Could not erase prev. receipt, wrong receipt may be printed", e);
		}
	}

}
