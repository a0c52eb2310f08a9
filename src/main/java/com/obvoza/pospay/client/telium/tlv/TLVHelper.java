/*
 * Encodes values into a caller's jPOS TLVList under TLVTag ids and decodes them back, with
 * ByteHelper doing the byte conversion in both directions. Append methods check a value against
 * the tag's declared size before adding it, and get methods look the tag up by id and decode its
 * bytes. BCD helpers convert packed decimal to and from long, and the static pack methods flatten
 * a list into one byte array.
 */
package com.obvoza.pospay.client.telium.tlv;

import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.util.ByteHelper;

import java.nio.ByteBuffer;
import java.util.Enumeration;

import org.jpos.tlv.TLVList;
import org.jpos.tlv.TLVMsg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLVHelper {

	private static final Logger LOG = LoggerFactory.getLogger(TLVHelper.class);
	private ByteHelper byteHelper;

	{
		byteHelper = new ByteHelper();
	}

	public final void append(TLVList tlv, TLVTag tag, boolean value) {
		tlv.append(tag.getId(), byteHelper.getByteArray(value));
	}

	/**
	 * An int has only four bytes, so the requested width is capped at four; a tag of size 8 still
	 * gets four bytes.
	 */
	public final void append(TLVList tlv, TLVTag tag, int value) {
		int size = tag.getSize();
		if (size > 4) {
			size = 4;
		}
		tlv.append(tag.getId(), byteHelper.getByteArray(value, size));

	}

	public final void append(TLVList tlv, TLVTag tag, long value) {
		tlv.append(tag.getId(), byteHelper.getByteArray(value, tag.getSize()));
	}

	public final void append(TLVList tlv, TLVTag tag, String value) {

		// A failed check throws before the list is changed.
		if (!stringCorrectSize(tag, value)) {
			String msg = String.format("Illegal value size for tag. %s -> %s", tag, value);
			LOG.debug(msg);
			throw new TLVException(msg);
		}

		tlv.append(tag.getId(), byteHelper.getByteArray(value, tag.getSize()));
	}

	public final void appendBCD(TLVList tlv, TLVTag tag, byte[] value) {

		if (tag.getSize() < value.length) {
			String msg = String.format("Illegal value size for tag. %s -> %s", tag, value);
			LOG.debug(msg);
			throw new TLVException(msg);
		}

		// We do not pad the value if needed.
		tlv.append(tag.getId(), value);
	}

	/**
	 * Fixed-size tags need an exact length and other tags a strictly shorter one: for size 10, a
	 * fixed tag takes exactly 10 characters and a variable tag takes 0 to 9.
	 */
	boolean stringCorrectSize(TLVTag tag, String value) {
		boolean isCorrect;
		if (tag.isFixedSize()) {
			isCorrect = value.length() == tag.getSize();
		} else {
			isCorrect = value.length() < tag.getSize();
		}
		return isCorrect;
	}

	public String getString(TLVList tlv, TLVTag tag) {
		byte[] bytes = tlv.getValue(tag.getId());

		if (bytes == null && tag == TLVTag.ECR_TAG_DIALOG_INPUT) {
			LOG.debug("Received empty reply for ECR_TAG_DIALOG_INPUT. Returning empty string.");
			return "";
		}		
		int length = bytes.length;

		// A trailing zero byte is left out, so bytes 'A','B',0 are decoded with length 2.
		if (bytes[bytes.length - 1] == 0) {
			length--;
		}

		return byteHelper.getCharsetString(bytes, length);
	}

	public int getInt(TLVList tlv, TLVTag tag) {
		byte[] bytes = tlv.getValue(tag.getId());
		return byteHelper.getIntFromBytes(bytes);
	}

	public char getChar(TLVList tlv, TLVTag tag) {
		byte[] bytes = tlv.getValue(tag.getId());

		if (bytes.length > 1) {
			throw new TLVException("Can not get char from TLV tag. Tag contains more than one byte");
		}

		return byteHelper.getCharsetString(bytes, 1).charAt(0);
	}

	public long getLong(TLVList tlv, TLVTag tag) {
		byte[] bytes = tlv.getValue(tag.getId());
		return byteHelper.getLongFromBytes(bytes);

	}

	public boolean getBoolean(TLVList tlv, TLVTag tag) {
		byte[] bytes = tlv.getValue(tag.getId());
		// Only a first byte of 1 means true.
		return bytes[0] == 1;
	}

	/**
	 * Takes a BCD from a TLVList and converts it into an Integer. If the BCD
	 * code is to large for an Integer, a NumberFormatException will be thrown.
	 * 
	 * @see #getLongFromBCD(TLVList, TLVTag)
	 * @param tlv
	 * @param tag
	 * @return
	 * @throws NumberFormatException
	 */
	public int getIntegerFromBCD(TLVList tlv, TLVTag tag) {
		long value = getLongFromBCD(tlv, tag);
		if (value > Integer.MAX_VALUE) {
			throw new NumberFormatException("BCD size is to large for an integer value");
		}

		return (int) value;
	}

	/**
	 * Takes a BCD from a TLVList and convert it into a long.
	 * 
	 * @param tlv
	 * @param tag
	 * @return
	 */
	public long getLongFromBCD(TLVList tlv, TLVTag tag) {
		byte[] bytes = tlv.getValue(tag.getId());
		// An absent tag reads as zero.
		if (bytes == null) {
			return 0;
		}

		long value = 0;
		// Each byte holds two decimal digits, high nibble first, so the first digit weighs 10 to
		// the power of twice the byte count minus one; bytes 0x12 0x34 start with factor 1000 and
		// add 1000, 200, 30 and 4 to give 1234.
		double factor = Math.pow(10, (bytes.length * 2) - 1);
		for (byte b : bytes) {
			int hi = (b >> 4) & 0x0F;
			int lo = b & 0x0F;

			value += factor * hi;
			factor /= 10;
			value += factor * lo;
			factor /= 10;
		}

		return value;
	}

	public byte[] getBCD(long value) {
		String strDigits = Long.valueOf(value).toString();
		// Each byte packs two digits, so an odd digit count gets a leading zero: 123 becomes
		// "0123" and then bytes 0x01 0x23.
		if (strDigits.length() % 2 != 0) {
			strDigits = 0 + strDigits;
		}
		int numBytes = strDigits.length() / 2;
		
		byte[] bcdBytes = new byte[numBytes];
		int strIdx = 0;
		for(int byteIdx = 0; byteIdx < bcdBytes.length; byteIdx++) {
			int hi = Integer.valueOf(strDigits.substring(strIdx, strIdx + 1)) << 4;
			strIdx++;
			int lo = Integer.valueOf(strDigits.substring(strIdx, strIdx + 1));
			strIdx++;
			byte b = (byte) (hi | lo);			
			bcdBytes[byteIdx] = b;
		}
		return bcdBytes;
	}

	/**
	 * Utility method to convert TlvList to byte array.
	 * 
	 * @param tlvList
	 * @return
	 */
	public static byte[] packTlvAsByteArray(TLVList tlvList) {
		return packTlvAsByteArray(tlvList, 516);
	}

	/**
	 * Utility method to convert TlvList to byte array.
	 * 
	 * @param tlvList
	 * @param bufferSize
	 * @return
	 */
	public static byte[] packTlvAsByteArray(TLVList tlvList, int bufferSize) {
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("Buffer size can't be less or equal to 0");
		}
		// ByteBuffer.put throws BufferOverflowException if the encoded list exceeds bufferSize,
		// which is 516 by default.
		ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
		for (Enumeration<TLVMsg> en = tlvList.elements(); en.hasMoreElements();) {
			buffer.put(en.nextElement().getTLV());
		}
		// position() counts the bytes written and flip() rewinds, so get copies exactly those
		// bytes.
		byte[] b = new byte[buffer.position()];
		buffer.flip();
		buffer.get(b);
		return b;
	}

}
