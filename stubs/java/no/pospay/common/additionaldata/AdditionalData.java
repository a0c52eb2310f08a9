/*
 * Keeps a version number and a map of sub-field texts sorted by id. Setters store the value's
 * toString() and remove the entry when given null. Boolean flags are stored as "1" when true and
 * removed when false. The format handler in the same package reads and fills the map directly.
 */
package no.pospay.common.additionaldata;

import java.util.Map;
import java.util.TreeMap;

/**
 * Replacement of the shared P48 library's AdditionalData: the version-aware set of ISO 8583 field
 * 48 sub-fields. Each sub-field is kept as text under its two-digit id, which is the form
 * {@link AdditionalDataFormatHandler} writes and reads.
 */
public class AdditionalData {

    public enum OverrideTransactionType {
        DEPOSIT, ACTIVATION, VERIFICATION, VOID_ACTIVATION
    }

    static final int MERCHANT_ID = 1;
    static final int TERMINAL_ID = 2;
    static final int OPERATOR_ID = 3;
    static final int SHIFT_ID = 4;
    static final int TERMINAL_REF = 5;
    static final int TIP_AMOUNT = 6;
    static final int VAT = 7;
    static final int CASHBACK_AMOUNT = 8;
    static final int CARD_TOKEN = 9;
    static final int BONUS_CARD_PAN = 10;
    static final int CARD_TYPE_CODE = 11;
    static final int SPLIT_PAYMENT = 12;
    static final int TERMINAL_VERSION = 13;
    static final int AUTHORIZATION_REFERENCE_NUMBER = 14;
    static final int INITIAL_RECURRING = 15;
    static final int RETRIEVAL_REFERENCE_NUMBER = 16;
    static final int GAMBLING_TRANSACTION = 17;
    static final int OVERRIDE_TRANSACTION_TYPE = 18;
    static final int UNIVERSAL_PRODUCT_CODE = 19;
    static final int HOST_RESPONDER_CODE = 20;
    static final int MILEAGE = 21;
    static final int VEHICLE_ID = 22;

    private final int version;
    final Map<Integer, String> fields = new TreeMap<>();

    public AdditionalData(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    private void set(int id, Object value) {
        if (value == null) {
            fields.remove(id);
        } else {
            fields.put(id, value.toString());
        }
    }

    private void setFlag(int id, boolean value) {
        set(id, value ? "1" : null);
    }

    private int getInt(int id) {
        String value = fields.get(id);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void setMerchantId(int merchantId) {
        set(MERCHANT_ID, merchantId);
    }

    public void setTerminalId(int terminalId) {
        set(TERMINAL_ID, terminalId);
    }

    public void setOperatorId(String operatorId) {
        set(OPERATOR_ID, operatorId);
    }

    public void setShiftId(int shiftId) {
        set(SHIFT_ID, shiftId);
    }

    public void setTerminalRef(String terminalRef) {
        set(TERMINAL_REF, terminalRef);
    }

    public void setTipAmount(int tipAmount) {
        set(TIP_AMOUNT, tipAmount);
    }

    public void setVat(int vat) {
        set(VAT, vat);
    }

    public void setCashBackAmount(int cashBackAmount) {
        set(CASHBACK_AMOUNT, cashBackAmount);
    }

    public void setCardToken(String cardToken) {
        set(CARD_TOKEN, cardToken);
    }

    public void setBonusCardPan(String bonusCardPan) {
        set(BONUS_CARD_PAN, bonusCardPan);
    }

    public String getCardTypeCode() {
        return fields.get(CARD_TYPE_CODE);
    }

    public void setCardTypeCode(String cardTypeCode) {
        set(CARD_TYPE_CODE, cardTypeCode);
    }

    public void setSplitPayment(boolean splitPayment) {
        setFlag(SPLIT_PAYMENT, splitPayment);
    }

    public void setTerminalVersion(String terminalVersion) {
        set(TERMINAL_VERSION, terminalVersion);
    }

    public void setAuthorizationReferenceNumber(Long authorizationReferenceNumber) {
        set(AUTHORIZATION_REFERENCE_NUMBER, authorizationReferenceNumber);
    }

    public void setInitialRecurring(boolean initialRecurring) {
        setFlag(INITIAL_RECURRING, initialRecurring);
    }

    public String getRetrievalReferenceNumber() {
        return fields.get(RETRIEVAL_REFERENCE_NUMBER);
    }

    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
        set(RETRIEVAL_REFERENCE_NUMBER, retrievalReferenceNumber);
    }

    public void setGamblingTransaction(boolean gamblingTransaction) {
        setFlag(GAMBLING_TRANSACTION, gamblingTransaction);
    }

    public void setOverrideTransactionType(OverrideTransactionType overrideTransactionType) {
        set(OVERRIDE_TRANSACTION_TYPE, overrideTransactionType);
    }

    public void setUniversalProductCode(String universalProductCode) {
        set(UNIVERSAL_PRODUCT_CODE, universalProductCode);
    }

    /**
     * The one-character code of the entity that authorised the transaction, set by the host.
     */
    public Character getHostResponderCode() {
        String value = fields.get(HOST_RESPONDER_CODE);
        return value == null || value.isEmpty() ? null : value.charAt(0);
    }

    public void setHostResponderCode(Character hostResponderCode) {
        set(HOST_RESPONDER_CODE, hostResponderCode);
    }

    public int getMileage() {
        return getInt(MILEAGE);
    }

    public void setMileage(int mileage) {
        set(MILEAGE, mileage);
    }

    public String getVehicleId() {
        return fields.get(VEHICLE_ID);
    }

    @Override
    public String toString() {
        return "AdditionalData[version=" + version + ", fields=" + fields + "]";
    }
}
