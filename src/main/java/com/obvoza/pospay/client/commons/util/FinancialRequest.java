package com.obvoza.pospay.client.commons.util;

/**
 * A financial request from the ECR: purchase, refund, balance, deposit, withdrawal, gift card and
 * the like. The amount is the purchase amount itself; cashback, tip and loyalty cash are kept
 * apart, each as an amount of its own type, 0 when the ECR gave none. A PAN in the manual card
 * data means the card was keyed in.
 */
public class FinancialRequest extends PosPayRequest {

    /**
     * Each amount starts at 0 with its own type, so no getter returns null and an unset amount is
     * a zero of the right type.
     */
    private Amount amount = new Amount(0, 0);

    private Amount cashBackAmount = new Amount(0, 1);

    private Amount tipAmount = new Amount(0, 2);

    private Amount cashAmount = new Amount(0, 6);

    private String currency;

    private int terminalId;

    private String voiceAuthCode;

    private boolean recurring;

    /**
     * Null when the terminal reads the card; a non-null PAN here means the card was keyed in.
     */
    private ManualCardData manualCardData;

    private String readCardId;

    private String orderId;

    private String preAuthId;

    private String cardToken;

    public FinancialRequest() {
    }

    /**
     * Cashback, tip and cash stay zero. The merchant id and POS reference go through the
     * superclass setters.
     */
    public FinancialRequest(int amount, String currency, int merchantId, int terminalId, String posRef) {
        setAmount(amount);
        this.currency = currency;
        setMerchantId(merchantId);
        this.terminalId = terminalId;
        setPosRef(posRef);
    }

    public Amount getAmount() {
        return amount;
    }

    /**
     * Each setter replaces the Amount rather than changing it, and fixes its type: here always 0,
     * a total. An Amount handed out earlier is not touched.
     */
    public void setAmount(int amount) {
        this.amount = new Amount(amount, 0);
    }

    public Amount getCashBackAmount() {
        return cashBackAmount;
    }

    public void setCashBackAmount(int cashBackAmount) {
        this.cashBackAmount = new Amount(cashBackAmount, 1);
    }

    public Amount getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(int tipAmount) {
        this.tipAmount = new Amount(tipAmount, 2);
    }

    /**
     * @return the cash amount of a loyalty cash transaction
     */
    public Amount getCashAmount() {
        return cashAmount;
    }

    /**
     * Type 6 marks the amount as loyalty cash, kept apart from the purchase total.
     */
    public void setCashAmount(int cashAmount) {
        this.cashAmount = new Amount(cashAmount, 6);
    }

    /**
     * @return the ISO 4217 numeric currency code, or null for the merchant's own currency
     */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    /**
     * @return the authorization code the ECR got by phone for a referral, or null
     */
    public String getVoiceAuthCode() {
        return voiceAuthCode;
    }

    public void setVoiceAuthCode(String voiceAuthCode) {
        this.voiceAuthCode = voiceAuthCode;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public ManualCardData getManualCardData() {
        return manualCardData;
    }

    public void setManualCardData(ManualCardData manualCardData) {
        this.manualCardData = manualCardData;
    }

    /**
     * @return the id of a card the terminal read earlier (card token service), or null
     */
    public String getReadCardId() {
        return readCardId;
    }

    public void setReadCardId(String readCardId) {
        this.readCardId = readCardId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * @return the id of the pre-authorization that an adjust, close or delete refers to
     */
    public String getPreAuthId() {
        return preAuthId;
    }

    public void setPreAuthId(String preAuthId) {
        this.preAuthId = preAuthId;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }
}
