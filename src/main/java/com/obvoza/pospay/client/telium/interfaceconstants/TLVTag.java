/*
 * Catalogs TLV tag ids as enum constants, each with a byte size, a fixed-size flag and a rule for
 * rendering its value as text. At class load, a static map is built from every constant's id, and
 * getTagById resolves ids through it, falling back to UNKNOWN. printableTlvList walks a jPOS
 * TLVList and resolves each message's tag that way. It then appends a row with the tag id in hex,
 * the constant name and the text that printableValue produces. printableValue dispatches on the
 * rendering rule and, for ENUM, on the constant itself to fetch a label from sibling enums.
 * tvrParser wraps a shared parser's output in banner lines.
 */
package com.obvoza.pospay.client.telium.interfaceconstants;

import com.obvoza.pospay.client.telium.util.ByteHelper;
import com.obvoza.pospay.client.telium.util.GenericBCDEParser;
import com.obvoza.pospay.client.telium.util.TVRParser;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.jpos.tlv.TLVList;
import org.jpos.tlv.TLVMsg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public enum TLVTag {

    TRANSACTION_ID(0x9F9904, 6),
    ECHO_DATA(0x9F997F, 8),
    AMOUNT_AUTHORIZED(0x81, 4, PrintableMethod.NUMERIC),
    AMOUNT_CASHBACK(0x9F04, 4, PrintableMethod.NUMERIC, false),
    AMOUNT_TIP(0x9F9902, 4, PrintableMethod.NUMERIC),
    AMOUNT_SURCHARGE(0x9F993E, 4, PrintableMethod.NUMERIC),
    TRANSACTION_DATE(0x9A, 3),
    TRANSACTION_TIME(0x9F21, 3),
    MORE_DATA_OPTION(0x9F9917, 1),
    TRANSACTION_NUMBER_STAN(0x9F992D, 3),
    TRANSACTION_TYPE(0x9F9901, 1, PrintableMethod.ENUM),
    CASHIER_ID(0x9F9903, 4),
    TRANSACTION_ID_FOR_CANCELLATION(0x9F990A, 6),
    RECEIPT_PRINTING(0x9F9905, 1, PrintableMethod.ENUM),
    RECEIPT_DATA_IN_RESPONSE(0x9F9906, 1, PrintableMethod.ENUM),
    BONUS_OPTION(0x9F9908, 1, PrintableMethod.ENUM),
    RECURRING_OPTION(0x9F99804B, 1, PrintableMethod.ENUM),
    DANKORT_BLE_TRANSACTION(0x9F99805A, 1, PrintableMethod.ENUM),
    DANKORT_BLE_WALLET_NAME(0x9F99805B, 80, PrintableMethod.ASCII),
    CARD_TOKENS_REQUEST(0x9F998056, 1, PrintableMethod.ENUM),
    PRIMARY_CARD_TOKEN(0x9F998057, 80, PrintableMethod.ASCII, false),
    READ_CARD_ID(0x9F998049, 4, PrintableMethod.NUMERIC),
    SECONDARY_CARD_TOKEN(0x9F998058, 80, PrintableMethod.ASCII, false),
    FORCED_ONLINE_OPTION(0x9F9909, 1, PrintableMethod.ENUM),
    TRANSACTION_ID_TO_REVERSE(0x9F991A, 6),
    CHIP_FAILURE_ON_CARD(0x9F992A, 1),
    PROPRIETARY_LOYALT_CARD_INFORMATION(0x9F992B, 1, PrintableMethod.ENUM),
    ADDITIONAL_DATA(0x9F992E, 40, false),
    ADDITIONAL_DATA_PRIVATE(0x9F9930, 64, false),
    TRANSACTION_STATUS(0x9F9907, 4, PrintableMethod.ENUM),
    ISSUER_ID(0x9F990B, 2, PrintableMethod.NUMERIC),
    SESSION_NUMBER(0x9F990C, 2),
    TERMINAL_ID(0x9F990D, 9, PrintableMethod.ASCII, false),
    PAN(0x9F990E, 20, PrintableMethod.ASCII, false),
    TRACK1(0x9F998003, 80, PrintableMethod.ASCII, false),
    TRACK2(0x9F998004, 41, PrintableMethod.ASCII, false),
    TRACK3(0x9F998005, 108, PrintableMethod.ASCII, false),
    TRACK2_EQUIV(0x9F998006, 41, PrintableMethod.HEX, false),
    MERCHANT_ID(0x9F998007, 8, PrintableMethod.ASCII),
    DUMP_FILE(0x9F998009, 1, PrintableMethod.ENUM),
    FALLBACK(0x9F99800A, 1, PrintableMethod.ASCII),
    ECR_TAG_CLESS_INDICATION_LABEL(0x9F998044, 30, PrintableMethod.ASCII, false),
    ECR_TAG_TMS_TO_USE(0x9F99803D, 4, PrintableMethod.NUMERIC),
    APPLICATION_EXPIRY_DATE(0x9F9919, 3),
    PAYMENT_APPLICATION_LABEL(0x9F990F, 33, PrintableMethod.ASCII),
    PAYMENT_APPLICATION_NAME(0x9F9936, 33, PrintableMethod.ASCII),
    APPLICATION_ID(0x4F, 16, PrintableMethod.HEX, false),
    CARD_READING_METHOD(0x9F9915, 1, PrintableMethod.ENUM),
    TRANSACTION_DATE_TECHNICAL_REVERSAL(0x9F9910, 3),
    TRANSACTION_TIME_TECHNICAL_REVERSAL(0x9F9911, 3),
    TRANSACTION_ID_OF_TECHNICAL_REVERSAL(0x9F9912, 6),
    TRANSACTION_STATUS_OF_TECHNICAL_REVERSAL(0x9F9916, 4, PrintableMethod.ENUM),
    ONLINE_INDICATOR(0x9F9913, 1, PrintableMethod.ENUM),
    AUTHORIZATION_ACTION_CODE(0x9F9914, 4, PrintableMethod.ASCII),
    AUTHORIZATION_RESPONSE_CODE(0x8A, 2, PrintableMethod.ASCII),
    AUTHORIZATION_CODE(0x89, 6, PrintableMethod.ASCII),
    CLOSE_BATCH_RESPONSE_DATA(0x9F9918, 68, false),
    TERMINAL_ID_BABS_OR_CEKAB(0x9F991B, 16, false),
    CARD_PRODUCT_NAME(0x9F991C, 24, false),
    ACCOUNT_OPTION(0x9F991D, 1, PrintableMethod.HEX),
    ID_METHOD(0x9F991F, 1, PrintableMethod.ENUM),
    AUTHORIZATION_METHOD(0x9F9920, 1, PrintableMethod.ENUM),
    RESPONDER(0x9F9921, 1, PrintableMethod.ENUM),
    SPDH_RESPONSE_CODE(0x9F9922, 3),
    FINANCIAL_INSTITUTION(0x9F9923, 3, PrintableMethod.ASCII),
    TERMINAL_VERIFICATION_RESULTS(0x95, 5),
    TRANSACTION_STATUS_INFORMATION(0x9B, 2),
    TERMINAL_ID_TMS(0x9F9924, 4),
    PAYMENT_APPLICATION_VERSION(0x9F9925, 4),
    APPLICATION_CRYPTOGRAM(0x9F26, 8),
    APPLICATION_INTERCHANGE_PROFILE(0x82, 2),
    TRANSACTION_TYPE_INFORMATION(0x9F9926, 1),
    CUSTOMER_IDENTIFICATION_CHECKING_REQUESTED_OPTION(0x9F9927, 1),
    MERCHANT_CATEGORY_CODE(0x9F15, 2),
    TRANSACTION_FORCED_ACCEPTANCE_OPTION(0x9F9928, 1, PrintableMethod.ENUM),
    PAYMENT_METHOD_ADDITIONAL_INFORMATION(0x9F9929, 1, PrintableMethod.ENUM),
    CARD_ACCEPTOR_IDENTIFICATION_CODE(0x9F992C, 15, PrintableMethod.ASCII),
    TRANSACTION_STATUS_TEXT(0x9F992F, 128, PrintableMethod.ASCII, false),
    TRANSACTION_INFORMATION(0x9F993D, 1024, PrintableMethod.ASCII),
    UNDOCUMENTED_TAG_9F23(0x9F23, 18),
    ADDITIONAL_RESPONSE_DATA_P44(0x9F998001, 99, PrintableMethod.ASCII, false),
    ADDITIONAL_DATA_P48(0x9F998002, 999, PrintableMethod.HEX, false),
    APPLICATION_TRANSACTION_COUNTER(0x9F36, 2, PrintableMethod.NUMERIC),
    PAN_SEQUENCE_NUMBER(0x5F34, 1, PrintableMethod.HEX),
    APPLICATION_EFFECTIVE_DATE(0x5F25, 6, PrintableMethod.HEX),
    POS_ENTRY_MODE(0x9F39, 3, PrintableMethod.ASCII),
    NFC_PDI(0x9F99800E, 14, PrintableMethod.ASCII),
    MSISDN(0x9F99800F, 20, PrintableMethod.ASCII),
    AUTHORIZATION_REFERENCE_NUMBER(0x9F998027, 10, PrintableMethod.ASCII),
    CARD_TOKEN(0x9F998028, 36, PrintableMethod.ASCII, false),
    SOFTWARE_VERSION_NAME(0x9F998013, 1024, PrintableMethod.ASCII, false),
    SOFTWARE_CHANGESET(0x9F998014, 1024, PrintableMethod.ASCII, false),
    SOFTWARE_DATE(0x9F998015, 1024, PrintableMethod.ASCII, false),
    OS_SDK_VERSION(0x9F998016, 1024, PrintableMethod.ASCII, false),
    MOCKUP(0x9F998017, 1),
    MODEL(0x9F998018, 1024, PrintableMethod.ASCII, false),
    SERIAL(0x9F998019, 1024, PrintableMethod.ASCII, false),
    PCI_VERSION(0x9F99801A, 1024, PrintableMethod.ASCII, false),
    TERMINAL_DATE_TIME(0x9F99801B, 1024, PrintableMethod.ASCII, false),
    FLASH_TOTAL_SIZE(0x9F99801C, 1024, PrintableMethod.ASCII, false),
    FLASH_TOTAL_FREE(0x9F99801D, 1024, PrintableMethod.ASCII, false),
    OFFLINE_COUNT(0x9F99801E, 4, PrintableMethod.HEX),
    OFFLINE_AMOUNT(0x9F99801F, 4, PrintableMethod.HEX),
    OFFLINE_DATE(0x9F998020, 20, PrintableMethod.ASCII, false),
    ISSUER_APPLICATION_DATA(0x9F10, 1024, PrintableMethod.HEX, false),
    ADDITIONAL_RESPONSE_DATA_PRIVATE(0x9F9931, 1024, PrintableMethod.HEX, false),
    SURCHARGE_PERCENT(0x9F99800B,4, PrintableMethod.NUMERIC),
    SURCHARGE_FLAT_FEE(0x9F998029, 4, PrintableMethod.NUMERIC),
    VAT_AMOUNT(0x9F99800C, 4, PrintableMethod.NUMERIC),
    VAT_PERCENT(0x9F99800D, 4, PrintableMethod.NUMERIC),
    EVENT_ID(0x9F998011, 4, PrintableMethod.HEX),
    EVENT_TEXT(0x9F998012, 1024, PrintableMethod.ASCII, false),
    VOICE_AUTH_PHONE_NUMBER(0x9F998010, 24, PrintableMethod.ASCII, false),
    TMS_UPDATE_STATUS(0x9F998031, 4, PrintableMethod.ENUM),
    BACKLIGHT_INTENSITY(0x9F998032, 4, PrintableMethod.NUMERIC),
    ACQUIRER_INSTITUTION_SHORT(0x9F998033, 3, PrintableMethod.ASCII),
    AGREEMENT_NUMBER(0x9F998034, 12, PrintableMethod.ASCII, false),
    LOAR(0x9F998037, 2, PrintableMethod.NUMERIC),
    CARD_VERIFICATION_RESULT(0x9F998036, 5, PrintableMethod.HEX),
    ECR_TAG_DISPLAY_MESSAGE(0x9F998038, 1024, PrintableMethod.ASCII, false),
    ECR_TAG_CARDHOLDER_LANG(0x9F998039, 2, PrintableMethod.ASCII),
    ECR_TAG_DIALOG_INPUT(0x9F99803A, 1024, PrintableMethod.ASCII, false),
    ECR_TAG_MAX_INPUT_LENGTH(0x9F99803B, 4, PrintableMethod.NUMERIC),
    ECR_TAG_CARD_TYPE_DIALOG(0x9F99803C, 4, PrintableMethod.NUMERIC),
    CURRENCY_CODE(0x9F99803E, 3, PrintableMethod.ASCII),
    TCP_HOST(0x9F998023, 15, PrintableMethod.ASCII, false),
    TCP_PORT(0x9F998024, 2, PrintableMethod.NUMERIC),
    TIMESPAN_START(0x9F99803F, 20, PrintableMethod.ASCII),
    TIMESPAN_END(0x9F998040, 20, PrintableMethod.ASCII),
    SOFTWARE_BRANCH(0x9F998041, 1024, PrintableMethod.ASCII),
    CLESS_STATUS(0x9F998042, 20, PrintableMethod.ASCII),
    ENTRY_MODE(0x9F998045, 1, PrintableMethod.ASCII),
    CANCEL_RESPONSE(0x9F998046, 8, PrintableMethod.NUMERIC),

    /**
     * getTagById returns UNKNOWN for any id not in the map. Its id 0 is also registered, so
     * getTagById(0) resolves to it directly, and its values print as hex.
     */
    UNKNOWN(0, 1024, PrintableMethod.HEX, false),

    TRACK1_DISC_DATA(0x9F99804A, 1024, PrintableMethod.ASCII),
    ADDITIONAL_DATA_VERSION(0x9F99804E, 4, PrintableMethod.NUMERIC),
    ;

    private static final Logger LOG = LoggerFactory.getLogger(TLVTag.class);
    private final int id;
    /**
     * Declared byte size of the value; printableValue never compares the actual value length
     * against it.
     */
    private final int size;
    /**
     * False marks tags declared with a variable length; in this code it is only read through
     * isFixedSize.
     */
    private final boolean fixedSize;
    /**
     * Set once by the constructor and selects the branch taken in printableValue.
     */
    private PrintableMethod printableMethod;

    private enum PrintableMethod {
        HEX, // Easy printing in hex.
        ASCII, //Easy printing of all ASCII characters. For tags of an TLVMsg with unclear character set.
        NUMERIC, //Easy printing of the int value located in TLV message.
        ENUM; //Printing the String label of enums found in this package. Make sure to implement.
    }

    /**
     * Each constant holds its own ByteHelper, which printableValue uses for text and integer
     * conversions.
     */
    ByteHelper helper = new ByteHelper();
    /**
     * One parser shared by all constants and used only by the static method of the same name,
     * tvrParser.
     */
    static GenericBCDEParser tvrParser = new TVRParser();

    /**
     * The four constructors differ only in their defaults: without a method the value prints as
     * HEX, and without a flag the tag counts as fixed-size.
     */
    TLVTag(int id, int size) {
        this.id = id;
        this.size = size;
        this.printableMethod = PrintableMethod.HEX;
        this.fixedSize = true;
    }

    TLVTag(int id, int size, PrintableMethod printableMethod) {
        this.id = id;
        this.size = size;
        this.printableMethod = printableMethod;
        this.fixedSize = true;
    }

    TLVTag(int id, int size, boolean fixedSize) {
        this.id = id;
        this.size = size;
        this.printableMethod = PrintableMethod.HEX;
        this.fixedSize = fixedSize;
    }

    TLVTag(int id, int size, PrintableMethod printableMethod, boolean fixedSize) {
        this.id = id;
        this.size = size;
        this.printableMethod = printableMethod;
        this.fixedSize = fixedSize;
    }

    public int getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public boolean isFixedSize() {
        return fixedSize;
    }

    /**
     * This initializer must stay above the static block, because static initializers run in
     * textual order and the block would otherwise write into a null map. Enum constants are
     * constructed before either runs, so values() is already complete when the block reads it.
     */
    private static Map<Integer, TLVTag> tagMap = new HashMap<>();

    static {
        TLVTag[] tags = TLVTag.values();
        for (TLVTag tag : tags) {
            // Keys are tag ids; if two constants shared an id, put would keep the one declared
            // later.
            tagMap.put(tag.getId(), tag);
        }
    }

    /**
     * Callers never get null from this lookup. For example, 0x9A gives TRANSACTION_DATE and 0x1234
     * gives UNKNOWN.
     */
    public static TLVTag getTagById(int id) {
        TLVTag tag = tagMap.get(id);
        return tag != null ? tagMap.get(id) : UNKNOWN;
    }

    /**
     * Builds a table with one row per message, in the list's enumeration order: the tag id as hex
     * right-aligned in ten columns, the constant name right-aligned in fifty, then the rendered
     * value. Any exception, including a failed label lookup in printableValue, makes it log the
     * text built so far and the tag it stopped on. It then returns an empty string instead of a
     * partial table.
     */
    public static String printableTlvList(TLVList tlv) {
        StringBuilder str = new StringBuilder();
        // Declared outside the try so the catch block can report the last tag reached.
        TLVTag tag = null;
        try {
            str.append("TLV Tags:");
            Enumeration elements = tlv.elements();
            ByteHelper helper = new ByteHelper();
            str.append("\n");
            str.append("\r\n");
            str.append(String.format("%5s", "TAG"));
            str.append("\t\t\t");
            str.append(String.format("%50s", "Field"));
            str.append("\t-\t");
            str.append("Value");
            while (elements.hasMoreElements()) {
                TLVMsg tlvMsg = (TLVMsg) elements.nextElement();
                int tagId = tlvMsg.getTag();
                tag = getTagById(tagId);
                // Requesting four bytes gives every tag id an eight-character hex form, short tags
                // included, which keeps the first column aligned.
                byte[] tagIdBytes = helper.getByteArray(tagId, 4);

                str.append("\r\n");
                // Hex.encodeHex emits two lowercase hex digits per byte.
                String tagIDString = new String(Hex.encodeHex(tagIdBytes));
                str.append(String.format("%10s", tagIDString));
                str.append("\t\t");
                str.append(String.format("%50s", tag.name()));
                str.append("\t-\t");

                // A message with a null value gets a row that ends at the separator.
                if (tlvMsg.getValue() != null) {
                    str.append(tag.printableValue(tlvMsg.getValue()));
                }
            }
            str.append("\n");
            return str.toString();
        } catch (Exception e) {
            LOG.error("Error in printing TLVTags. " + e.getMessage());
            LOG.debug("Tags parsed so far : "+str);
            LOG.debug("Failed on tag : "+tag);
            LOG.debug("Full trace:",e);
            return "";
        }
    }

    /**
     * Frames the shared parser's output between two banner lines. No line break is added after the
     * parsed text, so it runs into the closing banner unless the parser's output ends with one.
     */
    public static String tvrParser(String tvr) {
        StringBuilder str = new StringBuilder();
        str.append("\r\n");
        str.append("************ Terminal Verification Results ************");
        str.append("\r\n");
        str.append(tvrParser.parse(tvr));
        str.append("*******************************************************");
        return str.toString();
    }

    /**
     * Renders a value according to this constant's PrintableMethod. The array must be non-null,
     * since every branch reads it.
     */
    public char[] printableValue(byte[] tlvMsgBytes) {
        switch (printableMethod) {
            case HEX:
                return Hex.encodeHex(tlvMsgBytes);
            case ASCII:
                // Text ends at the first NUL byte
                int idx = 0;
                // With bytes 0x41 0x42 0x00 0x43 the loop stops at idx 2, so only the first two
                // bytes are handed to getCharsetString. With no NUL at all, idx ends at the full
                // length.
                while (idx < tlvMsgBytes.length && tlvMsgBytes[idx] != 0x00) {
                    idx++;
                }

                return helper.getCharsetString(tlvMsgBytes, idx).toCharArray();
            case NUMERIC:
                // For ISSUER_ID, the pair 0xFF 0xFF prints as an Unknown label instead of a
                // number. This check reads two bytes, so a shorter ISSUER_ID value throws here and
                // printableTlvList returns an empty string.
                if (this == ISSUER_ID && tlvMsgBytes[0] == (byte) 0xFF && tlvMsgBytes[1] == (byte) 0xFF) {
                    return "Unknown (0xFF, 0xFF)".toCharArray();
                }
                // Every other NUMERIC tag, and ISSUER_ID with any other bytes, is converted from
                // the whole array by ByteHelper.getIntFromBytes and printed in decimal.
                return String.valueOf(helper.getIntFromBytes(tlvMsgBytes)).toCharArray();
            // Only constants listed in this inner switch get a label; other ENUM constants such as
            // DUMP_FILE or TMS_UPDATE_STATUS fall to the default and print as hex. Most branches
            // cast the first byte to char before lookup. A byte of 0x05 becomes 5, which
            // TransactionType maps to PREAUTH, while a byte of 0x80 or more widens to 0xFF80 or
            // more. TransactionType.getByValue throws for codes it lacks, and printableTlvList
            // turns that into an empty result.
            case ENUM:
                switch (this) {
                    case TRANSACTION_TYPE:
                        return TransactionType.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case RECEIPT_PRINTING:
                        return ReceiptPrintingOption.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case RECEIPT_DATA_IN_RESPONSE:
                        return ReceiptDataInResponseOption.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case BONUS_OPTION:
                        return BonusOption.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    // These three branches return ENABLED without reading the value bytes.
                    case DANKORT_BLE_TRANSACTION:
                        return BleTransaction.ENABLED.name().toCharArray();
                    case RECURRING_OPTION:
                        return RecurringOption.ENABLED.name().toCharArray();
                    case CARD_TOKENS_REQUEST:
                        return CardTokensRequest.ENABLED.name().toCharArray();
                    case FORCED_ONLINE_OPTION:
                        return ForcedOnlineOption.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case PROPRIETARY_LOYALT_CARD_INFORMATION:
                        return LoyaltyCardInformation.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    // Status comes from all value bytes read as one integer, not from the first
                    // byte alone. The technical-reversal status below is read the same way.
                    case TRANSACTION_STATUS:
                        return TransactionStatus.getByValue(helper.getIntFromBytes(tlvMsgBytes)).name().toCharArray();
                    case CARD_READING_METHOD:
                        return CardReadingMethod.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case TRANSACTION_STATUS_OF_TECHNICAL_REVERSAL:
                        return TransactionStatus.getByValue(helper.getIntFromBytes(tlvMsgBytes)).name().toCharArray();
                    case ONLINE_INDICATOR:
                        return OnlineIndicator.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case ID_METHOD:
                        return IdMethod.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case AUTHORIZATION_METHOD:
                        return AuthorizationMethod.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case RESPONDER:
                        return Responder.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case TRANSACTION_FORCED_ACCEPTANCE_OPTION:
                        return TransactionForcedAcceptanceOption.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    case PAYMENT_METHOD_ADDITIONAL_INFORMATION:
                        return PaymentMethodAdditionalInformation.getByValue((char) tlvMsgBytes[0]).name().toCharArray();
                    default:
                        return Hex.encodeHex(tlvMsgBytes);
                }
            default:
                return Hex.encodeHex(tlvMsgBytes);
        }
    }
}
