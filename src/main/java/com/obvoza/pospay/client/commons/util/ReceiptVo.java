/*
 * Carries one receipt's values from ReceiptUtils to the template receipt builder as a plain
 * mutable bean with no logic or checks of its own. BasisFinancialService gets one from
 * createReceiptVo, passing 0 when the transaction is approved and 1 otherwise, and hands it
 * straight to buildReceipt with the configured receipt profile. Each field keeps Java's default
 * (null, 0 or false) until its setter runs, so any value ReceiptUtils does not fill in reaches the
 * builder in that default form. Calls can come in any order, and a later set simply overwrites the
 * earlier value.
 */
package com.obvoza.pospay.client.commons.util;

/**
 * The data of one receipt beyond the stored transaction: the receipt type and status, the
 * merchant, and the card and EMV details of the completion, already turned into receipt text
 * where they are codes. ReceiptUtils creates it and the receipt builder renders it.
 */
public class ReceiptVo {

    /**
     * "1" card receipt, "3" card receipt to sign, "10" loyalty cash, "13" withdrawal, "14"
     * withdrawal to sign.
     */
    private String receiptType;
    /** 0 approved, 1 declined. */
    private int receiptStatus;
    /**
     * Held as an int rather than a nullable type, so an unset merchant id reads as 0, the same as
     * an explicit 0.
     */
    private int merchantId;
    /**
     * Like the merchant id, this reads as 0 until it is set.
     */
    private int terminalId;
    private String contactless;
    /**
     * This stays false until setBleReceipt(true) runs.
     */
    private boolean bleReceipt;
    /**
     * Set separately from bleReceipt, so storing a wallet name does not turn the flag on, and the
     * flag can be true while this is still null.
     */
    private String bleWalletName;
    private String cardToken;
    private String retrievalReferenceNumber;
    /**
     * This field and the string fields below it keep whatever text the caller passes; the class
     * neither parses nor validates them, so their format is whatever ReceiptUtils supplies.
     */
    private String aid;
    private String cardIssName;
    private String terminalVerificationResults;
    private String transactionStatusInformation;
    private String cryptogram;
    private String aed;
    private String atc;
    private String psn;
    private String posEntryMode;
    private String authorisationMethod;
    private String authorisingEntity;
    private String usageMethod;
    private String verificationMethod;
    private String accountOption;
    /**
     * This is the only value in this group held as an int, so it reads as 0 until it is set.
     */
    private int loar;
    private String cardVerificationResult;
    private String preAuthId;
    private String loyaltyCardNo;
    /**
     * Held as a string, unlike the int minor units of an Amount, so any formatting must happen
     * before it is set; it stays null until then.
     */
    private String loyaltyCashAmount;

    public String getReceiptType() {
        return receiptType;
    }

    /**
     * Any string is stored, including values outside the listed receipt types, such as "2".
     */
    public void setReceiptType(String receiptType) {
        this.receiptType = receiptType;
    }

    public int getReceiptStatus() {
        return receiptStatus;
    }

    /**
     * There is no range check, so setReceiptStatus(2) stores 2 unchanged, although only 0 and 1
     * have a listed meaning.
     */
    public void setReceiptStatus(int receiptStatus) {
        this.receiptStatus = receiptStatus;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public void setContactless(String contactless) {
        this.contactless = contactless;
    }

    public boolean isBleReceipt() {
        return bleReceipt;
    }

    public void setBleReceipt(boolean bleReceipt) {
        this.bleReceipt = bleReceipt;
    }

    public String getBleWalletName() {
        return bleWalletName;
    }

    public void setBleWalletName(String bleWalletName) {
        this.bleWalletName = bleWalletName;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getRetrievalReferenceNumber() {
        return retrievalReferenceNumber;
    }

    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
        this.retrievalReferenceNumber = retrievalReferenceNumber;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getCardIssName() {
        return cardIssName;
    }

    public void setCardIssName(String cardIssName) {
        this.cardIssName = cardIssName;
    }

    public String getTerminalVerificationResults() {
        return terminalVerificationResults;
    }

    public void setTerminalVerificationResults(String terminalVerificationResults) {
        this.terminalVerificationResults = terminalVerificationResults;
    }

    public String getTransactionStatusInformation() {
        return transactionStatusInformation;
    }

    public void setTransactionStatusInformation(String transactionStatusInformation) {
        this.transactionStatusInformation = transactionStatusInformation;
    }

    public String getCryptogram() {
        return cryptogram;
    }

    public void setCryptogram(String cryptogram) {
        this.cryptogram = cryptogram;
    }

    public String getAed() {
        return aed;
    }

    public void setAed(String aed) {
        this.aed = aed;
    }

    public String getAtc() {
        return atc;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }

    public String getPsn() {
        return psn;
    }

    public void setPsn(String psn) {
        this.psn = psn;
    }

    public String getPosEntryMode() {
        return posEntryMode;
    }

    public void setPosEntryMode(String posEntryMode) {
        this.posEntryMode = posEntryMode;
    }

    public String getAuthorisationMethod() {
        return authorisationMethod;
    }

    public void setAuthorisationMethod(String authorisationMethod) {
        this.authorisationMethod = authorisationMethod;
    }

    public void setAuthorisingEntity(String authorisingEntity) {
        this.authorisingEntity = authorisingEntity;
    }

    public String getUsageMethod() {
        return usageMethod;
    }

    public void setUsageMethod(String usageMethod) {
        this.usageMethod = usageMethod;
    }

    public String getVerificationMethod() {
        return verificationMethod;
    }

    public void setVerificationMethod(String verificationMethod) {
        this.verificationMethod = verificationMethod;
    }

    public void setAccountOption(String accountOption) {
        this.accountOption = accountOption;
    }

    public void setLoar(int loar) {
        this.loar = loar;
    }

    public void setCardVerificationResult(String cardVerificationResult) {
        this.cardVerificationResult = cardVerificationResult;
    }

    public String getPreAuthId() {
        return preAuthId;
    }

    /**
     * The id is stored exactly as given, and null is allowed.
     */
    public void setPreAuthId(String preAuthId) {
        this.preAuthId = preAuthId;
    }

    public String getLoyaltyCardNo() {
        return loyaltyCardNo;
    }

    /**
     * The number is stored exactly as given and stays null until this setter runs.
     */
    public void setLoyaltyCardNo(String loyaltyCardNo) {
        this.loyaltyCardNo = loyaltyCardNo;
    }

    public String getLoyaltyCashAmount() {
        return loyaltyCashAmount;
    }

    public void setLoyaltyCashAmount(String loyaltyCashAmount) {
        this.loyaltyCashAmount = loyaltyCashAmount;
    }
}
