/*
 * Decodes the five bytes of an EMV Terminal Verification Results value into readable text, using
 * the per-bit label tables of GenericBCDEParser. The constructor fills those tables, and
 * executeParse parses each byte on its own and joins the five results in order.
 */
package com.obvoza.pospay.client.telium.util;

public class TVRParser extends GenericBCDEParser {

	/**
	 * Returned by getParserName to identify this parser.
	 */
	private final String parserName = "Terminal Verification Results Parser";
	
	@Override
	public String getParserName() {
		return parserName;
	}

	/**
	 * Index i of each table holds the meaning of bit i+1 of that TVR byte, so index 7 is the most
	 * significant bit; only column 0 of each row is filled here.
	 */
	public TVRParser() {
		byte1[0][0] = "RFU";
		byte1[1][0] = "SDA Selected";
		byte1[2][0] = "Combined DDA/AC Generation (CDA) Failed";
		byte1[3][0] = "Offline Dynamic Data Authentication (DDA) failed";
		byte1[4][0] = "Card appears on terminal exception file";
		byte1[5][0] = "ICC data missing";
		byte1[6][0] = "static data authentication failed";
		byte1[7][0] = "Offline data authentication was not performed";

		byte2[0][0] = "RFU";
		byte2[1][0] = "RFU";
		byte2[2][0] = "RFU";
		byte2[3][0] = "New card";
		byte2[4][0] = "Requested service not allowed for card product";
		byte2[5][0] = "Application not yet effective";
		byte2[6][0] = "Expired Application";
		byte2[7][0] = "ICC and terminal have different application versions";

		byte3[0][0] = "RFU";
		byte3[1][0] = "RFU";
		byte3[2][0] = "Online PIN entered";
		byte3[3][0] = "PIN entry required, PIN pad present, but PIN was not entered";
		byte3[4][0] = "PIN entry required and PIN pad not present or not working";
		byte3[5][0] = "PIN try limit exceeded";
		byte3[6][0] = "Unrecognized CVM";
		byte3[7][0] = "Cardholder verification was not successful";

		byte4[0][0] = "RFU";
		byte4[1][0] = "RFU";
		byte4[2][0] = "RFU";
		byte4[3][0] = "Merchant forced transaction online";
		byte4[4][0] = "Transaction selected randomly for online processing";
		byte4[5][0] = "Upper consecutive floor limit exceeded";
		byte4[6][0] = "Lower consecutive floor limit exceeded";
		byte4[7][0] = "Transaction exceeds floor limit";

		byte5[0][0] = "RFU";
		byte5[1][0] = "RFU";
		byte5[2][0] = "RFU";
		byte5[3][0] = "RFU";
		byte5[4][0] = "Script processing failed after final GENERATE AC";
		byte5[5][0] = "Script processing failed before final GENERATE AC";
		byte5[6][0] = "Issuer authentication was unsuccessful";
		byte5[7][0] = "Default TDOL used";
	}

	@Override
	public String executeParse(String input1, String input2, String input3, String input4, String input5) {
		String res1 = "";
		String res2 = "";
		String res3 = "";
		String res4 = "";
		String res5 = "";
		// Each byte is parsed in its own try block, so a missing or bad input for one byte puts a
		// placeholder message in its place while the other four are still decoded.
		try {
			res1 = parseByte1(input1);
		} catch (Exception ex) {
			res1 = "Insufficient input to parse byte 1 \n";
		}
		try {
			res2 = parseByte2(input2);
		} catch (Exception ex) {
			res2 = "Insufficient input to parse byte 2 \n";
		}
		try {
			res3 = parseByte3(input3);
		} catch (Exception ex) {
			res3 = "Insufficient input to parse byte 3 \n";
		}
		try {
			res4 = parseByte4(input4);
		} catch (Exception ex) {
			res4 = "Insufficient input to parse byte 4 \n";
		}
		try {
			res5 = parseByte5(input5);
		} catch (Exception ex) {
			res5 = "Insufficient input to parse byte 5 \n";
		}
		// The five parts are joined in byte order 1 to 5 with no separator added here.
		return res1 + res2 + res3 + res4 + res5;
	}
}
