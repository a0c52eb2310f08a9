/*
 * Base class for terminal transaction requests that are sent as TLV data. Each instance carries a
 * transaction id, either the one given or one generated from the clock, plus an optional server
 * request id, a merchant id and an optional order id. Subclasses supply the tag list in
 * buildTLVList and can start from createBaseTLV. getTLVPack builds that list twice: it logs one
 * copy with the PAN masked and packs the other for sending. isValid delegates to the protected
 * validator, which must be assigned before it is called.
 */
package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;
import com.obvoza.pospay.client.telium.tlv.TLVPackable;
import com.obvoza.pospay.client.telium.util.ByteHelper;
import com.obvoza.pospay.client.util.PanUtils;

import java.util.concurrent.atomic.AtomicLong;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang.StringUtils;
import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRequest implements TLVPackable, Validatable, TransactionCommand {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractRequest.class);

	/**
	 * Generated ids are zero-padded to twelve digits, which matches this constraint.
	 */
	@NotNull
	@Size(min = 12, max = 12)
	private final String transactionId;

	/**
	 * Stays null for instances created through the constructors that take no server request id.
	 */
	private final Long serverRequestId;

	private int merchantId;

	protected RequestValidator validator;

	/**
	 * Static, so it is shared by every request in every thread; it holds the last generated id
	 * value, in units of 10 ms.
	 */
	private static AtomicLong lastMillis = new AtomicLong();

	protected TLVHelper tlvHelper = new TLVHelper();

	private boolean sendMerchantId;

	private String orderId;

	protected AbstractRequest() {
		this(null);
	}

	protected AbstractRequest(final String transactionId) {
		if (transactionId == null) {
			this.transactionId = getNewTransId();
		} else {
			this.transactionId = transactionId;
		}
		this.serverRequestId = null;
	}

	protected AbstractRequest(final Long serverRequestId, final String transactionId) {
		if (transactionId == null) {
			this.transactionId = getNewTransId();
		} else {
			this.transactionId = transactionId;
		}
		this.serverRequestId = serverRequestId;
	}

	public boolean isSendMerchantId() {
		return sendMerchantId;
	}

	public void setSendMerchantId(final boolean sendMerchantId) {
		this.sendMerchantId = sendMerchantId;
	}

	/**
	 * The identifier must be max. 12 characters long.
	 *
	 * @return new unique transaction id
	 */
	private String getNewTransId() {

		// Both start at zero so the loop condition holds on entry and the clock is read at least
		// once.
		long newMillis = 0;
		long oldMillis = 0;

		// Loops until the current time, in units of 10 ms, is greater than the last id handed out.
		// This keeps ids unique even when two requests arrive in the same 10 ms. The
		// compareAndSet publishes the value only if no other caller handed out an id meanwhile.
		while (newMillis <= oldMillis || !lastMillis.compareAndSet(oldMillis, newMillis)) {
			newMillis = System.currentTimeMillis() / 10;
			oldMillis = lastMillis.get();
		}

		// Example: a value of 4567 is formatted as "000000004567"; larger values fill the twelve
		// digits with no padding.
		return String.format("%012d", newMillis);
	}

	/**
	 * Method to check this objects validity state
	 *
	 * @return validity state
	 */
	@Override
	public boolean isValid() {
		return validator.validate(this);
	}

	/**
	 * get the TLVList associated with this request
	 * 
	 * @return TLVList
	 */
	@Override
	public byte[] getTLVPack() {
		// Two separate lists are built so that masking the PAN in the logged copy cannot alter the
		// bytes that are packed. This relies on buildTLVList giving the same result on each call.
		final TLVList tlv = buildTLVList();
		final TLVList printableList = buildTLVList();
		LOG.info(printPCIFriendlyList(printableList));
		return tlv.pack();
	}

	abstract TLVList buildTLVList();

	protected TLVList createBaseTLV(final Merchant parentMerchant) {

		LOG.debug("**** Creating base TLV ****");

		final TLVList tlvList = new TLVList();
		// The receipt-printing flag is always the first tag of the base list.
		tlvHelper.append(tlvList, TLVTag.RECEIPT_PRINTING, true);

		// parentMerchant is only read inside this branch, so it may be null when merchant ids are
		// not sent. Example: merchant id 1234 is sent as "00001234", and terminal id 56 as
		// "0000056".
		if (sendMerchantId) {
			tlvHelper.append(tlvList, TLVTag.MERCHANT_ID,
					StringUtils.leftPad(String.valueOf(parentMerchant.getMerchantId()), 8, "0"));
			tlvHelper.append(tlvList, TLVTag.TERMINAL_ID,
					StringUtils.leftPad(String.valueOf(parentMerchant.getTerminalId()), 7, "0"));
		}

		// An order id, when set, takes the place of the transaction id in the additional data tag;
		// the whole string is converted, at its own length.
		final String additional_data = orderId != null ? orderId : transactionId;
		tlvList.append(TLVTag.ADDITIONAL_DATA.getId(),
				new ByteHelper().getByteArray(additional_data, additional_data.length()));
		return tlvList;
	}

	private String printPCIFriendlyList(final TLVList printableList) {
		if (printableList.hasTag(TLVTag.PAN.getId())) {
			String pan = tlvHelper.getString(printableList, TLVTag.PAN);
			pan = PanUtils.maskPan(pan);
			// The masked PAN is appended after deleting the original, so in the logged list it
			// moves to the end.
			printableList.deleteByTag(TLVTag.PAN.getId());
			tlvHelper.append(printableList, TLVTag.PAN, pan);
		}
		return TLVTag.printableTlvList(printableList);
	}

	@Override
	public String getTransactionId() {
		return transactionId;
	}

	@Override
	public Long getServerRequestId() {
		return serverRequestId;
	}

	@Override
	public ManisonConstants getManisonCommandType() {
		return ManisonConstants.MANCMD_TRANSACTION;
	}

	public void setMerchantId(final int merchantId) {
		this.merchantId = merchantId;
	}

	@Override
	public int getMerchantId() {
		return merchantId;
	}

	public void setOrderId(final String orderId) {
		this.orderId = orderId;
	}
}
