package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;
import com.obvoza.pospay.client.telium.tlv.TLVPackable;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;

/**
 * This class handles the additional data transaction, sending private
 * additional data and an optional application expiry date to the terminal.
 *
 */
public class AddAdditionalDataRequest implements OutgoingRequest, TLVPackable {

	private static final Logger LOG = LoggerFactory.getLogger(AddAdditionalDataRequest.class);

	private byte[] additionalData;

	private String expireDate;

	/**
	 * constructor
	 *
	 * @param additionalData
	 *            byte array to be packed and appended to the tag
	 *            TLVTag.ADDITIONAL_DATA_PRIVATE
	 */
	public AddAdditionalDataRequest(final byte[] additionalData, final String expireDate) {
		// additionalData must be non-null, because getTLVPack and equals read it directly.
		this.additionalData = additionalData;
		this.expireDate = expireDate;
	}

	@Override
	public ManisonConstants getManisonCommandType() {
		return ManisonConstants.MANCMD_ADD_ADDITIONAL_DATA;
	}

	@Override
	public byte[] getTLVPack() {
		final TLVList tlv = new TLVList();
		tlv.append(TLVTag.ADDITIONAL_DATA_PRIVATE.getId(), additionalData);

		// The expiry date tag is sent only when a date was given.
		if (expireDate != null) {
			tlv.append(TLVTag.APPLICATION_EXPIRY_DATE.getId(), expireDate);
		}

		LOG.info(TLVTag.printableTlvList(tlv));
		// The packed TLV is produced through TLVHelper with a limit of 600.
		return TLVHelper.packTlvAsByteArray(tlv, 600);
	}

	@Override
	public boolean equals(final Object obj) {
		// Compares only the additional data bytes and ignores the expiry date, as hashCode does.
		if (!(obj instanceof AddAdditionalDataRequest)) {
			return false;
		}
		final AddAdditionalDataRequest aadr = (AddAdditionalDataRequest) obj;
		final byte[] otherArray = aadr.additionalData;
		if (otherArray.length != additionalData.length) {
			return false;
		}
		for (int i = 0; i < otherArray.length; i++) {
			if (additionalData[i] != otherArray[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(additionalData);
	}
}
