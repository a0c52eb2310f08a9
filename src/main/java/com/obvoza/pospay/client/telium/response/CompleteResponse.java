/*
 * Decodes a payment terminal's TLV reply into typed fields and exposes them through getters. The
 * Response constructor unpacks the raw bytes into a jPOS TLVList and hands that list to
 * parseResponseData. The TLVList constructor skips the unpacking and passes its list straight to
 * the same method. parseResponseData reads each known tag only when it is present and converts it
 * by its encoding: binary or BCD numbers, text cut at a NUL, lowercase hex text, enum lookups,
 * booleans, or dates built by parseTLVDateTime. Fields whose tag is absent keep their Java
 * defaults, except panSequenceNumber, which starts at -1. After construction only echoData can
 * change, and the Date getters and four of the byte array getters hand out copies.
 */
package com.obvoza.pospay.client.telium.response;

import com.obvoza.pospay.client.telium.interfaceconstants.AuthorizationMethod;
import com.obvoza.pospay.client.telium.interfaceconstants.CardReadingMethod;
import com.obvoza.pospay.client.telium.interfaceconstants.CustomerIdentityCheckRequestedOption;
import com.obvoza.pospay.client.telium.interfaceconstants.IdMethod;
import com.obvoza.pospay.client.telium.interfaceconstants.OnlineIndicator;
import com.obvoza.pospay.client.telium.interfaceconstants.PaymentMethodAdditionalInformation;
import com.obvoza.pospay.client.telium.interfaceconstants.Responder;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionForcedAcceptanceOption;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionStatus;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionTypeInformation;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.MessageType;
import com.obvoza.pospay.client.telium.tlv.TLVException;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.jpos.iso.ISOException;
import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one decoded reply. An instance built from a Response keeps that Response for getResponse,
 * while the TLVList constructor leaves it null.
 */
public class CompleteResponse {

    /**
     * Gets debug entries when unpacking or date parsing fails, and info entries holding the full
     * tag dump and the TVR breakdown.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CompleteResponse.class);

    /**
     * Not read from the TLV data: it is copied from the Response or passed in by the caller.
     */
    private MessageType messageType;
    private long transactionId;
    private long tmsTerminalId;
    private long paymentApplicationVersion;
    private long reversalTransactionId;
    /**
     * A Long rather than a long, so null means the tag was absent. The primitive fields read 0 in
     * that case. It is also the only field with a setter.
     */
    private Long echoData;
    private int amountAuthorized;
    private int amountCashback;
    private int amountTip;
    private int amountSurcharge;
    private int transactionSTAN;
    private int issuerId;
    private int sessionNumber;
    private int merchantCategoryCode;
    private int applicationTransactionCounter;
    /**
     * Stays -1 when the tag is absent, so callers can tell a missing value from any parsed one.
     */
    private int panSequenceNumber = -1;
    private int tmsUpdateStatus;
    private int vatAmount;
    private int vatPercent;
    private int surchargePercent;
    private int surchargeFlatFee;
    private int loar;
    private int reversalTransactionStatus;
    /**
     * Holds the decimal text of the BCD value. Together with transactionTime it feeds
     * transactionDateTime.
     */
    private String transactionDate;
    /**
     * Holds the decimal text of the BCD value, left-padded to six digits.
     */
    private String transactionTime;
    private String payementApplicationLabel;
    private String applicationId;
    private String terminalId;
    private String maskedPan;
    /**
     * Both reversal strings are zero-padded to six digits with %06d before they are combined into
     * reversalTransactionDateTime.
     */
    private String reversalTransactionDate;
    private String reversalTransactionTime;
    private String authorizationActionCode;
    private String authorizationResponseCode;
    private String authorizationCode;
    private String terminalIdBabsOrCekab;
    private String cardProductName;
    private String accountOption;
    private String spdhResponseCode;
    private String financialInstitution;
    private String cardAcceptorIdCode;
    private String transactionStatusText;
    private String transactionInformation;
    private String applicationEffectiveDate;
    private String posEntryMode;
    private String p44;
    private String voiceAuthPhone;
    private String contactless;
    private String entryMode;
    private String dankortBleWalletName;
    private String cardToken;
    /**
     * Each of these Date fields comes from parseTLVDateTime, so it is read in the JVM default time
     * zone. It is null when its source tags are missing.
     */
    private Date transactionDateTime;
    private Date applicationExpiryDate;
    private Date reversalTransactionDateTime;
    /**
     * Each of these flags stays false when its tag is absent.
     */
    private boolean moreDataAvailable;
    private boolean fallback;
    private boolean approvedCancelRequest;
    private boolean bleTransaction;
    /**
     * Raw tag bytes stored exactly as the TLVList returns them. Each is null when its tag is
     * absent.
     */
    private byte[] terminalVerificationResults;
    private byte[] transactionStatusInformation;
    private byte[] applicationCryptogram;
    private byte[] applicationInterchangeProfile;
    private byte[] p48;
    private byte[] cvr;

    private TransactionStatus transactionStatus;
    private CardReadingMethod cardReadingMethod;
    private OnlineIndicator onlineIndicator;
    private IdMethod idMethod;
    private AuthorizationMethod authorizationMethod;
    private Responder responder;
    private TransactionTypeInformation transactionTypeInformation;
    private CustomerIdentityCheckRequestedOption customerIdentityCheckRequestedOption;
    private TransactionForcedAcceptanceOption transactionForcedAcceptanceOption;
    private PaymentMethodAdditionalInformation paymentMethodAdditionalInformation;
    /**
     * Set only by the Response constructor. getResponse returns null for objects built any other
     * way.
     */
    private Response response;

    /**
     * Runs no parsing, so every field keeps its default. panSequenceNumber is -1 and echoData is
     * null until setEchoData is called.
     */
    public CompleteResponse() {

    }

    /**
     * Unpacks the Response payload, fills the fields, then logs the decoded tags. A bad payload
     * throws TLVException, so no half-built object reaches the caller.
     */
    public CompleteResponse(Response response) {
        this.response = response;
        this.messageType = response.getMessageType();
        // A fresh list for each reply, so no tag state carries over between responses.
        TLVList tlv = new TLVList();

        try {
            // An ISOException from unpacking is wrapped in TLVException. It is thrown without a
            // throws clause, so it must be unchecked, and callers need not declare it.
            tlv.unpack(response.getData());

        } catch (ISOException e) {
            String msg = "Could not parse TLV data";
            LOG.debug(msg, e);
            throw new TLVException(msg, e);
        }
        // Must run before the TVR logging below, because terminalVerificationResults is only set
        // during parsing.
        parseResponseData(tlv);
        LOG.info(TLVTag.printableTlvList(tlv));
        // The TVR bytes are turned into lowercase hex for the log helper: bytes 0x80 0x00 become
        // "8000". Nothing is logged when the tag was absent.
        if (terminalVerificationResults != null) {
            String tvrHex = new String(Hex.encodeHex(terminalVerificationResults));
            LOG.info(TLVTag.tvrParser(tvrHex));
        }
    }

    /**
     * For a TLVList that has already been unpacked. This path does no logging and leaves response
     * null.
     */
    public CompleteResponse(TLVList tlv, MessageType messageType) {
        this.messageType = messageType;
        parseResponseData(tlv);

    }

    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Reads the list one tag at a time and guards every read with hasTag, so absent tags leave
     * defaults in place. The order matters in two spots: each date/time pair is combined only
     * after both halves have been read. An exception from TLVHelper or from date parsing stops the
     * method part way and propagates out of the constructor.
     */
    private final void parseResponseData(TLVList tlv) {

        // All typed conversions (string, int, long, BCD, char, boolean) go through this helper.
        // Raw byte fields are read directly with tlv.getValue.
        TLVHelper tlvHelper = new TLVHelper();

        if (tlv.hasTag(TLVTag.ADDITIONAL_RESPONSE_DATA_P44.getId())) {
            this.p44 = tlvHelper.getString(tlv, TLVTag.ADDITIONAL_RESPONSE_DATA_P44);
        }
        if (tlv.hasTag(TLVTag.ADDITIONAL_DATA_P48.getId())) {
            this.p48 = tlv.getValue(TLVTag.ADDITIONAL_DATA_P48.getId());
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_ID.getId())) {
            // The transaction id is BCD-encoded, so it is read with the BCD helper and not the
            // binary getLong used for echoData.
            this.transactionId = tlvHelper.getLongFromBCD(tlv, TLVTag.TRANSACTION_ID);
        }
        if (tlv.hasTag(TLVTag.ECHO_DATA.getId())) {
            this.echoData = tlvHelper.getLong(tlv, TLVTag.ECHO_DATA);
        }
        if (tlv.hasTag(TLVTag.AMOUNT_AUTHORIZED.getId())) {
            this.amountAuthorized = tlvHelper.getInt(tlv, TLVTag.AMOUNT_AUTHORIZED);
        }
        if (tlv.hasTag(TLVTag.AMOUNT_CASHBACK.getId())) {
            this.amountCashback = tlvHelper.getInt(tlv, TLVTag.AMOUNT_CASHBACK);
        }
        if (tlv.hasTag(TLVTag.AMOUNT_TIP.getId())) {
            this.amountTip = tlvHelper.getInt(tlv, TLVTag.AMOUNT_TIP);
        }
        if (tlv.hasTag(TLVTag.AMOUNT_SURCHARGE.getId())) {
            this.amountSurcharge = tlvHelper.getInt(tlv, TLVTag.AMOUNT_SURCHARGE);
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_DATE.getId())) {
            // Converted to decimal text with no padding.
            this.transactionDate = String
                    .valueOf(tlvHelper.getIntegerFromBCD(tlv, TLVTag.TRANSACTION_DATE));
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_TIME.getId())) {
            // Left-padded to six characters so the value lines up with HHmmss: a BCD time of 93005
            // becomes "093005". Without the padding the hour and minute digits would shift.
            this.transactionTime = StringUtils.leftPad(
                    String.valueOf(tlvHelper.getIntegerFromBCD(tlv, TLVTag.TRANSACTION_TIME)), 6,
                    '0');
        }
        // Combined only when both halves arrived. Either one alone leaves transactionDateTime
        // null.
        if (transactionDate != null && transactionTime != null) {
            this.transactionDateTime = parseTLVDateTime(transactionDate, transactionTime);
        }
        if (tlv.hasTag(TLVTag.MORE_DATA_OPTION.getId())) {
            this.moreDataAvailable = tlvHelper.getBoolean(tlv, TLVTag.MORE_DATA_OPTION);
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_NUMBER_STAN.getId())) {
            // The STAN is BCD-encoded, so it is read with the BCD helper rather than getInt.
            this.transactionSTAN = tlvHelper.getIntegerFromBCD(tlv, TLVTag.TRANSACTION_NUMBER_STAN);
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_STATUS.getId())) {
            // The numeric status is mapped to a TransactionStatus constant through getByValue.
            this.transactionStatus = TransactionStatus
                    .getByValue(tlvHelper.getInt(tlv, TLVTag.TRANSACTION_STATUS));
        }
        if (tlv.hasTag(TLVTag.ISSUER_ID.getId())) {
            this.issuerId = tlvHelper.getInt(tlv, TLVTag.ISSUER_ID);
        }
        if (tlv.hasTag(TLVTag.SESSION_NUMBER.getId())) {
            this.sessionNumber = tlvHelper.getInt(tlv, TLVTag.SESSION_NUMBER);
        }
        if (tlv.hasTag(TLVTag.TERMINAL_ID.getId())) {
            this.terminalId = tlvHelper.getString(tlv, TLVTag.TERMINAL_ID);
            // Drops the final character of the value: n characters keep the first n-1. An empty
            // value makes substring throw StringIndexOutOfBoundsException.
            this.terminalId = terminalId.substring(0, terminalId.length()-1);
        }
        if (tlv.hasTag(TLVTag.PAN.getId())) {
            this.maskedPan = tlvHelper.getString(tlv, TLVTag.PAN);
            // The PAN may be padded with NULs. Text from the first NUL onward is cut, so
            // "1234\0\0" becomes "1234". A NUL at index 0 is not cut, because the check needs a
            // positive index.
            int idxOfnull = this.maskedPan.indexOf('\0');
            if (idxOfnull > 0) {
                this.maskedPan = maskedPan.substring(0, idxOfnull);
            }
        }
        if (tlv.hasTag(TLVTag.APPLICATION_EXPIRY_DATE.getId())) {
            // The BCD value is turned into decimal text and parsed as yyMMdd with a time of
            // "000000", so the result is midnight on that day.
            this.applicationExpiryDate = parseTLVDateTime(
                    String.valueOf(tlvHelper.getIntegerFromBCD(tlv, TLVTag.APPLICATION_EXPIRY_DATE)));
        }
        if (tlv.hasTag(TLVTag.PAYMENT_APPLICATION_LABEL.getId())) {
            this.payementApplicationLabel = tlvHelper.getString(tlv, TLVTag.PAYMENT_APPLICATION_LABEL);
            // NUL trimming works the same way as for the masked PAN.
            int idxOfnull = this.payementApplicationLabel.indexOf('\0');
            if (idxOfnull > 0) {
                this.payementApplicationLabel = payementApplicationLabel.substring(0, idxOfnull);
            }
        }
        if (tlv.hasTag(TLVTag.APPLICATION_ID.getId())) {
            // Kept as lowercase hex of the raw bytes. For example, bytes 0xA0 0x00 become "a000".
            this.applicationId = new String(Hex.encodeHex(tlv.getValue(TLVTag.APPLICATION_ID.getId())));
        }
        if (tlv.hasTag(TLVTag.CARD_READING_METHOD.getId())) {
            // Read as a single char and mapped to the enum through getByValue. The ID method,
            // authorization method, responder and other option enums below follow the same
            // pattern.
            this.cardReadingMethod = CardReadingMethod
                    .getByValue(tlvHelper.getChar(tlv, TLVTag.CARD_READING_METHOD));
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_DATE_TECHNICAL_REVERSAL.getId())) {
            // Zero-padded to six digits, so a BCD value of 50102 becomes "050102".
            this.reversalTransactionDate = String.format(
                    "%06d", tlvHelper.getIntegerFromBCD(tlv,
                            TLVTag.TRANSACTION_DATE_TECHNICAL_REVERSAL));
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_TIME_TECHNICAL_REVERSAL.getId())) {
            this.reversalTransactionTime = String.format(
                    "%06d", tlvHelper.getIntegerFromBCD(tlv,
                            TLVTag.TRANSACTION_TIME_TECHNICAL_REVERSAL));
        }
        // Built only when both reversal halves are present, in the same way as
        // transactionDateTime.
        if (reversalTransactionDate != null && reversalTransactionTime != null) {
            this.reversalTransactionDateTime = parseTLVDateTime(reversalTransactionDate,
                    reversalTransactionTime);
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_ID_OF_TECHNICAL_REVERSAL.getId())) {
            this.reversalTransactionId = tlvHelper.getLongFromBCD(tlv,
                    TLVTag.TRANSACTION_ID_OF_TECHNICAL_REVERSAL);
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_STATUS_OF_TECHNICAL_REVERSAL.getId())) {
            // Kept as a plain int rather than being mapped to TransactionStatus, unlike the main
            // transaction status.
            this.reversalTransactionStatus = tlvHelper.getInt(tlv,
                    TLVTag.TRANSACTION_STATUS_OF_TECHNICAL_REVERSAL);
        }
        if (tlv.hasTag(TLVTag.ONLINE_INDICATOR.getId())) {
            this.onlineIndicator = OnlineIndicator.getByValue(tlvHelper.getChar(
                    tlv, TLVTag.ONLINE_INDICATOR));
        }
        if (tlv.hasTag(TLVTag.AUTHORIZATION_ACTION_CODE.getId())) {
            this.authorizationActionCode = tlvHelper.getString(tlv,
                    TLVTag.AUTHORIZATION_ACTION_CODE);
        }
        if (tlv.hasTag(TLVTag.AUTHORIZATION_RESPONSE_CODE.getId())) {
            this.authorizationResponseCode = tlvHelper.getString(tlv,
                    TLVTag.AUTHORIZATION_RESPONSE_CODE);
        }
        if (tlv.hasTag(TLVTag.AUTHORIZATION_CODE.getId())) {
            this.authorizationCode = tlvHelper.getString(tlv,
                    TLVTag.AUTHORIZATION_CODE);
        }
        if (tlv.hasTag(TLVTag.TERMINAL_ID_BABS_OR_CEKAB.getId())) {
            this.terminalIdBabsOrCekab = tlvHelper.getString(tlv,
                    TLVTag.TERMINAL_ID_BABS_OR_CEKAB);
        }
        if (tlv.hasTag(TLVTag.CARD_PRODUCT_NAME.getId())) {
            this.cardProductName = tlvHelper.getString(tlv,
                    TLVTag.CARD_PRODUCT_NAME);
        }
        if (tlv.hasTag(TLVTag.ECR_TAG_CLESS_INDICATION_LABEL.getId())) {
            this.contactless = tlvHelper.getString(tlv,
                    TLVTag.ECR_TAG_CLESS_INDICATION_LABEL);
        }
        if (tlv.hasTag(TLVTag.ACCOUNT_OPTION.getId())) {
            // Stored as lowercase hex text of the raw bytes, not as a number.
            this.accountOption = new String(Hex.encodeHex(tlv.getValue(TLVTag.ACCOUNT_OPTION.getId())));
        }
        if (tlv.hasTag(TLVTag.ID_METHOD.getId())) {
            this.idMethod = IdMethod.getByValue(tlvHelper.getChar(tlv, TLVTag.ID_METHOD));
        }
        if (tlv.hasTag(TLVTag.AUTHORIZATION_METHOD.getId())) {
            this.authorizationMethod = AuthorizationMethod.getByValue(tlvHelper.getChar(tlv, TLVTag.AUTHORIZATION_METHOD));
        }
        if (tlv.hasTag(TLVTag.RESPONDER.getId())) {
            this.responder = Responder.getByValue(tlvHelper.getChar(tlv, TLVTag.RESPONDER));
        }
        if (tlv.hasTag(TLVTag.SPDH_RESPONSE_CODE.getId())) {
            this.spdhResponseCode = tlvHelper.getString(tlv, TLVTag.SPDH_RESPONSE_CODE);
        }
        if (tlv.hasTag(TLVTag.FINANCIAL_INSTITUTION.getId())) {
            this.financialInstitution = tlvHelper.getString(tlv, TLVTag.FINANCIAL_INSTITUTION);
        }
        if (tlv.hasTag(TLVTag.CARD_TOKEN.getId())) {
            this.cardToken = tlvHelper.getString(tlv, TLVTag.CARD_TOKEN);
        }
        if (tlv.hasTag(TLVTag.TERMINAL_VERIFICATION_RESULTS.getId())) {
            // Kept raw. The Response constructor hex-encodes this array for the TVR log line after
            // parsing.
            this.terminalVerificationResults = tlv.getValue(TLVTag.TERMINAL_VERIFICATION_RESULTS.getId());
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_STATUS_INFORMATION.getId())) {
            this.transactionStatusInformation = tlv.getValue(TLVTag.TRANSACTION_STATUS_INFORMATION.getId());
        }
        if (tlv.hasTag(TLVTag.TERMINAL_ID_TMS.getId())) {
            // The TMS terminal id and the application version are read as binary longs, not BCD.
            this.tmsTerminalId = tlvHelper.getLong(tlv, TLVTag.TERMINAL_ID_TMS);
        }
        if (tlv.hasTag(TLVTag.PAYMENT_APPLICATION_VERSION.getId())) {
            this.paymentApplicationVersion = tlvHelper.getLong(tlv, TLVTag.PAYMENT_APPLICATION_VERSION);
        }
        if (tlv.hasTag(TLVTag.APPLICATION_CRYPTOGRAM.getId())) {
            this.applicationCryptogram = tlv.getValue(TLVTag.APPLICATION_CRYPTOGRAM.getId());
        }
        if (tlv.hasTag(TLVTag.APPLICATION_INTERCHANGE_PROFILE.getId())) {
            this.applicationInterchangeProfile = tlv.getValue(TLVTag.APPLICATION_INTERCHANGE_PROFILE.getId());
        }
        if (tlv.hasTag(TLVTag.TRANSACTION_TYPE_INFORMATION.getId())) {
            this.transactionTypeInformation = TransactionTypeInformation.getByValue(tlvHelper.getChar(tlv, TLVTag.TRANSACTION_TYPE_INFORMATION));
        }
       if (tlv.hasTag(TLVTag.CUSTOMER_IDENTIFICATION_CHECKING_REQUESTED_OPTION.getId())) {
            this.customerIdentityCheckRequestedOption = CustomerIdentityCheckRequestedOption.getByValue(tlvHelper.getChar(tlv, TLVTag.CUSTOMER_IDENTIFICATION_CHECKING_REQUESTED_OPTION));
        }
       if (tlv.hasTag(TLVTag.MERCHANT_CATEGORY_CODE.getId())) {
           this.merchantCategoryCode = tlvHelper.getInt(tlv, TLVTag.MERCHANT_CATEGORY_CODE);
       }
       if (tlv.hasTag(TLVTag.TRANSACTION_FORCED_ACCEPTANCE_OPTION.getId())) {
            this.transactionForcedAcceptanceOption = TransactionForcedAcceptanceOption.getByValue(tlvHelper.getChar(tlv, TLVTag.TRANSACTION_FORCED_ACCEPTANCE_OPTION));
        }
       if (tlv.hasTag(TLVTag.PAYMENT_METHOD_ADDITIONAL_INFORMATION.getId())) {
            this.paymentMethodAdditionalInformation = PaymentMethodAdditionalInformation.getByValue(tlvHelper.getChar(tlv, TLVTag.PAYMENT_METHOD_ADDITIONAL_INFORMATION));
        }
       if (tlv.hasTag(TLVTag.CARD_ACCEPTOR_IDENTIFICATION_CODE.getId())) {
    	   this.cardAcceptorIdCode = tlvHelper.getString(tlv, TLVTag.CARD_ACCEPTOR_IDENTIFICATION_CODE);
       }
       if (tlv.hasTag(TLVTag.TRANSACTION_STATUS_TEXT.getId())) {
    	   this.transactionStatusText = tlvHelper.getString(tlv, TLVTag.TRANSACTION_STATUS_TEXT);
       }
       if (tlv.hasTag(TLVTag.TRANSACTION_INFORMATION.getId())) {
    	   this.transactionInformation = tlvHelper.getString(tlv, TLVTag.TRANSACTION_INFORMATION);
       }
       if (tlv.hasTag(TLVTag.APPLICATION_TRANSACTION_COUNTER.getId())) {
    	   this.applicationTransactionCounter = tlvHelper.getInt(tlv, TLVTag.APPLICATION_TRANSACTION_COUNTER);

       }
       if (tlv.hasTag(TLVTag.PAN_SEQUENCE_NUMBER.getId())) {
            // Replaces the -1 default only when the tag is present.
            this.panSequenceNumber = tlvHelper.getIntegerFromBCD(tlv, TLVTag.PAN_SEQUENCE_NUMBER);
       }
       if (tlv.hasTag(TLVTag.APPLICATION_EFFECTIVE_DATE.getId())) {
            // Kept as hex text of the raw bytes. Unlike the expiry date, it is not parsed into a
            // Date.
            this.applicationEffectiveDate = new String(Hex.encodeHex(tlv.getValue(TLVTag.APPLICATION_EFFECTIVE_DATE.getId())));
       }
       if (tlv.hasTag(TLVTag.POS_ENTRY_MODE.getId())) {
            this.posEntryMode = tlvHelper.getString(tlv, TLVTag.POS_ENTRY_MODE);
       }
       if (tlv.hasTag(TLVTag.FALLBACK.getId())) {
            // True only for the exact string "1". Values such as "01" or "true" give false.
            this.fallback = tlvHelper.getString(tlv, TLVTag.FALLBACK).equals("1");
       }
       if (tlv.hasTag(TLVTag.TMS_UPDATE_STATUS.getId())) {
           this.tmsUpdateStatus = tlvHelper.getInt(tlv, TLVTag.TMS_UPDATE_STATUS);
       }
       if (tlv.hasTag(TLVTag.VAT_AMOUNT.getId())) {
    	   this.vatAmount = tlvHelper.getInt(tlv, TLVTag.VAT_AMOUNT);
       }
       if (tlv.hasTag(TLVTag.VAT_PERCENT.getId())) {
    	   this.vatPercent = tlvHelper.getInt(tlv, TLVTag.VAT_PERCENT);
       }
       if (tlv.hasTag(TLVTag.SURCHARGE_PERCENT.getId())) {
    	   this.surchargePercent = tlvHelper.getInt(tlv, TLVTag.SURCHARGE_PERCENT);
       }
       if (tlv.hasTag(TLVTag.SURCHARGE_FLAT_FEE.getId())) {
    	   this.surchargeFlatFee = tlvHelper.getInt(tlv, TLVTag.SURCHARGE_FLAT_FEE);
       }
       if (tlv.hasTag(TLVTag.VOICE_AUTH_PHONE_NUMBER.getId())) {
    	   this.voiceAuthPhone = tlvHelper.getString(tlv, TLVTag.VOICE_AUTH_PHONE_NUMBER);
       }
       if (tlv.hasTag(TLVTag.LOAR.getId())) {
    	   this.loar = tlvHelper.getInt(tlv, TLVTag.LOAR);
       }
       if (tlv.hasTag(TLVTag.CARD_VERIFICATION_RESULT.getId())) {
    	   this.cvr = tlv.getValue(TLVTag.CARD_VERIFICATION_RESULT.getId());
       }
       if (tlv.hasTag(TLVTag.ENTRY_MODE.getId())) {
    	   this.entryMode = tlvHelper.getString(tlv, TLVTag.ENTRY_MODE);
       }
       if (tlv.hasTag(TLVTag.CANCEL_RESPONSE.getId())) {
    	   // Inverted test: a value of 0 means the cancel was approved, and any other value, such
    	   // as 1, gives false.
    	   this.approvedCancelRequest = tlvHelper.getInt(tlv, TLVTag.CANCEL_RESPONSE)==0;
       }
       if (tlv.hasTag(TLVTag.DANKORT_BLE_TRANSACTION.getId())) {
            // Read through getBoolean, like MORE_DATA_OPTION, rather than through a string compare
            // as for FALLBACK.
            this.bleTransaction = tlvHelper.getBoolean(tlv, TLVTag.DANKORT_BLE_TRANSACTION);
       }
       if (tlv.hasTag(TLVTag.DANKORT_BLE_WALLET_NAME.getId())) {
    	   this.dankortBleWalletName = tlvHelper.getString(tlv, TLVTag.DANKORT_BLE_WALLET_NAME);
       }
    }

    /**
     * Joins a six-character date and a six-character time into twelve characters and parses them
     * as yyMMddHHmmss in the default time zone. Any ParseException is turned into TLVException.
     */
    private Date parseTLVDateTime(String date, String time) {
        // Incoming format yyMMdd
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
        try {
            // The two parts are joined without a separator, so each must already be exactly six
            // characters. A five-character part shifts every later field by one digit.
            return sdf.parse(date + time);
        } catch (ParseException e) {
            String msg = "Could not parse TLV data application expiry date";
            LOG.debug(msg, e);
            throw new TLVException(msg, e);
        }
    }

    /**
     * A date-only variant that uses a time of "000000", so the result is midnight.
     */
    private Date parseTLVDateTime(String date) {
        return parseTLVDateTime(date, "000000");
    }

    public long getTransactionId() {
        return transactionId;
    }

    public Long getEchoData() {
        return echoData;
    }

    public int getAmountAuthorized() {
        return amountAuthorized;
    }

    public int getAmountCashback() {
        return amountCashback;
    }

    public int getAmountTip() {
        return amountTip;
    }

    public int getAmountSurcharge() {
        return amountSurcharge;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    /**
     * Returns a clone, so callers cannot alter the stored instant. Returns null when the date and
     * time tags were not both present.
     */
    public Date getTransactionDateTime() {
        if (transactionDateTime == null) return null;
        return (Date) transactionDateTime.clone();
    }

    public boolean isMoreDataAvailable() {
        return moreDataAvailable;
    }

    public int getTransactionSTAN() {
        return transactionSTAN;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public int getIssuerId() {
        return issuerId;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    /**
     * Returns a copy, so changes made by the caller do not reach this object.
     */
    public Date getApplicationExpiryDate() {
        if (applicationExpiryDate != null) {
            return (Date) applicationExpiryDate.clone();
        }
        return null;
    }

    public String getPayementApplicationLabel() {
        return payementApplicationLabel;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public CardReadingMethod getCardReadingMethod() {
        return cardReadingMethod;
    }

    public String getReversalTransactionDate() {
        return reversalTransactionDate;
    }

    public String getReversalTransactionTime() {
        return reversalTransactionTime;
    }

    /**
     * Returns a copy, or null when either reversal date or time was absent.
     */
    public Date getReversalTransactionDateTime() {
        if (reversalTransactionDateTime == null) return null;
        return (Date) reversalTransactionDateTime.clone();
    }

    public long getReversalTransactionId() {
        return reversalTransactionId;
    }

    public int getReversalTransactionStatus() {
        return reversalTransactionStatus;
    }

    public OnlineIndicator getOnlineIndicator() {
        return onlineIndicator;
    }

    public String getAuthorizationActionCode() {
        return authorizationActionCode;
    }

    public String getAuthorizationResponseCode() {
        return authorizationResponseCode;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getTerminalIdBabsOrCekab() {
        return terminalIdBabsOrCekab;
    }

    public String getCardProductName() {
        return cardProductName;
    }

    public String getAccountOption() {
        return accountOption;
    }

    public IdMethod getIdMethod() {
        return idMethod;
    }

    public AuthorizationMethod getAuthorizationMethod() {
        return authorizationMethod;
    }

    public Responder getResponder() {
        return responder;
    }

    public String getSpdhResponseCode() {
        return spdhResponseCode;
    }

    public String getCardToken() {
        return cardToken;
    }

    public String getFinancialInstitution() {
        return financialInstitution;
    }

    /**
     * Clones the array so the stored TVR bytes cannot be changed through the returned reference.
     * Returns null when the tag was absent.
     */
    public byte[] getTerminalVerificationResults() {
        if (terminalVerificationResults!=null){
            return terminalVerificationResults.clone();
        }
        return null;
    }

    /**
     * Cloned for the same reason as the TVR bytes. Returns null when the tag was absent.
     */
    public byte[] getTransactionStatusInformation() {
        if (transactionStatusInformation!=null){
            return transactionStatusInformation.clone();
        }
        return null;
    }

    public long getTmsTerminalId() {
        return tmsTerminalId;
    }

    public long getPaymentApplicationVersion() {
        return paymentApplicationVersion;
    }

    /**
     * Cloned for the same reason as the TVR bytes. Returns null when the tag was absent.
     */
    public byte[] getApplicationCryptogram() {
        if (applicationCryptogram != null) {
            return applicationCryptogram.clone();
        }
        return null;
    }

    /**
     * Cloned for the same reason as the TVR bytes. Returns null when the tag was absent.
     */
    public byte[] getApplicationInterchangeProfile() {
        if (applicationInterchangeProfile != null) {
            return applicationInterchangeProfile.clone();
        }
        return null;
    }

    public TransactionTypeInformation getTransactionTypeInformation() {
        return transactionTypeInformation;
    }


    public CustomerIdentityCheckRequestedOption getCustomerIdentityCheckRequestedOption() {
        return customerIdentityCheckRequestedOption;
    }

    public int getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public TransactionForcedAcceptanceOption getTransactionForcedAcceptanceOption() {
        return transactionForcedAcceptanceOption;
    }

    public PaymentMethodAdditionalInformation getPaymentMethodAdditionalInformation() {
        return paymentMethodAdditionalInformation;
    }

    public String getCardAcceptorIdCode() {
        return cardAcceptorIdCode;
    }


    public String getTransactionStatusText() {
        return transactionStatusText;
    }

    public String getTransactionInformation() {
        return transactionInformation;
    }

    public int getApplicationTransactionCounter() {
        return applicationTransactionCounter;
    }

    /**
     * Returns -1 when the PAN sequence number tag was not in the reply.
     */
    public int getPanSequenceNumber() {
        return panSequenceNumber;
    }

    public String getApplicationEffectiveDate() {
        return applicationEffectiveDate;
    }

    public String getPosEntryMode() {
        return posEntryMode;
    }

    public String getP44() {
        return p44;
    }

    public byte[] getP48() {
        return p48;
    }
    /**
     * Null unless the object was built from a Response.
     */
    public Response getResponse() {
    	return this.response;
    }

    /**
     * Reflects the FALLBACK rule: true only when the tag held exactly "1".
     */
    public boolean isFallback() {
        return fallback;
    }

    public boolean isBleTransaction(){
        return bleTransaction;
    }

    public String getDankortBleWalletName(){
        return dankortBleWalletName;
    }

    public String getContactless() {
        return contactless;
    }

    public int getTmsUpdateStatus() {
        return tmsUpdateStatus;
    }

    public int getVatAmount() {
        return vatAmount;
    }

    public int getVatPercent() {
        return vatPercent;
    }

    public int getSurchargePercent() {
        return surchargePercent;
    }

    public int getSurchargeFlatFee() {
        return surchargeFlatFee;
    }

    public String getVoiceAuthPhoneNumber() {
    	return this.voiceAuthPhone;
    }

    public int getLoar() {
        return loar;
    }

    public byte[] getCardVerificationResult() {
        return cvr;
    }

    public String getEntryMode() {
        return entryMode;
    }

    /**
     * Reflects the CANCEL_RESPONSE rule: true only when the tag held 0.
     */
    public boolean isCancelApproved() {
        return approvedCancelRequest;
    }

    /**
     * The only mutator. It accepts null, which getEchoData then returns as-is.
     */
    public void setEchoData(Long echoData) {
		this.echoData = echoData;
	}

	/**
	 * Prints byte arrays through Arrays.toString and dates through Date.toString in the default
	 * time zone. It does not print contactless, entryMode, dankortBleWalletName, cvr, posEntryMode
	 * or panSequenceNumber.
	 */
	@Override
    public String toString() {
        return "CompleteResponse [" + "accountOption=" + accountOption
                + ", amountAuthorized=" + amountAuthorized + ", amountCashback="
                + amountCashback + ", amountTip=" + amountTip
                + ", applicationCryptogram=" + Arrays.toString(applicationCryptogram)
                + ", applicationExpiryDate=" + applicationExpiryDate + ", applicationId="
                + applicationId
                + ", applicationInterchangeProfile=" + Arrays.toString(applicationInterchangeProfile)
                + ", authorizationActionCode=" + authorizationActionCode
                + ", authorizationCode=" + authorizationCode
                + ", authorizationMethod=" + authorizationMethod
                + ", authorizationResponseCode=" + authorizationResponseCode
                + ", cardAcceptorIdCode=" + cardAcceptorIdCode
                + ", cardProductName=" + cardProductName
                + ", cardReadingMethod=" + cardReadingMethod
                + ", customerIdentityCheckRequestedOption=" + customerIdentityCheckRequestedOption
                + ", echoData=" + echoData + ", financialInstitution=" + financialInstitution
                + ", idMethod=" + idMethod + ", issuerId=" + issuerId + ", maskedPan=" + maskedPan
                + ", merchantCategoryCode=" + merchantCategoryCode + ", moreDataAvailable="
                + moreDataAvailable + ", onlineIndicator=" + onlineIndicator
                + ", payementApplicationLabel=" + payementApplicationLabel
                + ", paymentApplicationVersion=" + paymentApplicationVersion
                + ", paymentMethodAdditionalInformation=" + paymentMethodAdditionalInformation
                + ", responder=" + responder + ", reversalTransactionDate="
                + reversalTransactionDate + ", reversalTransactionDateTime="
                + reversalTransactionDateTime + ", reversalTransactionId="
                + reversalTransactionId + ", reversalTransactionStatus="
                + reversalTransactionStatus + ", reversalTransactionTime="
                + reversalTransactionTime + ", sessionNumber=" + sessionNumber
                + ", spdhResponseCode=" + spdhResponseCode + ", terminalId=" + terminalId
                + ", terminalIdBabsOrCekab=" + terminalIdBabsOrCekab
                + ", terminalVerificationResults=" + Arrays.toString(terminalVerificationResults)
                + ", tmsTerminalId=" + tmsTerminalId + ", transactionDate="
                + transactionDate + ", transactionDateTime=" + transactionDateTime
                + ", transactionForcedAcceptanceOption=" + transactionForcedAcceptanceOption
                + ", transactionId=" + transactionId + ", transactionSTAN=" + transactionSTAN
                + ", transactionStatus=" + transactionStatus + ", transactionStatusInformation="
                + Arrays.toString(transactionStatusInformation) + ", transactionStatusText="
                + transactionStatusText + ", transactionTime=" + transactionTime
                + ", transactionTypeInformation=" + transactionTypeInformation
                + ", transactionInformation=" + transactionInformation
                + ", p44=" + p44
                + ", p48=" + Arrays.toString(p48)
                + ", fallback=" + fallback
                + ", tmsUpdateStatus=" + tmsUpdateStatus
                + ", vatAmount=" + vatAmount
                + ", vatPercent=" + vatPercent
                + ", surchargePercent=" + surchargePercent
                + ", surchargeFlatFee=" + surchargeFlatFee
                + ", voiceAuthPhoneNumber=" + voiceAuthPhone
                + ", loar=" + loar
                + ", isBleTransaction =" + bleTransaction
                + ", cardToken=" + cardToken
                + "]";
    }
}
