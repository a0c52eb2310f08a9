/*
 * Holds twenty values, nineteen strings and the int loar, each stored as given by its setter and
 * returned unchanged by its getter, with no parsing or hex check, so the casing is whatever the
 * caller passed in. Three fields, mileage, vehicleId and loyaltyCardNo, have setters but no
 * getters, so outside the class they show only through toString. Every string reads null and loar
 * reads 0 until set.
 */
package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * The EMV and receipt details of one transaction, as the terminal's complete response gives them.
 * Byte values are kept as uppercase hex text.
 */
public class AdditionalTransactionData implements Serializable {

    /**
     * Fixed serialization version; an instance written earlier reads back only while this number
     * matches.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept as text, so the "4" named on its getter is the string "4", not the int 4.
     */
    private String authorisationMethod;
    private String authorisingEntity;
    private String verificationMethod;
    /**
     * Text here, unlike ServerRequest's int entryMode; nothing in either class converts one into
     * the other.
     */
    private String posEntryMode;
    /**
     * atc, psn and cryptogram are stored as given, and toString prints all three in full.
     */
    private String atc;
    private String psn;
    private String cryptogram;
    private String transactionStatusInformation;
    private String terminalVerificationResults;
    private String cardProductName;
    /**
     * BufferedCardData also has an aid, but this class keeps its own value and takes nothing from
     * that one.
     */
    private String aid;
    private String retrievalReferenceNumber;
    private String aed;
    /**
     * A string, so leading zeros and non-digit characters survive exactly as given.
     */
    private String transactionId;
    private String accountType;
    private String cardVerificationResult;
    private String mileage;
    private String vehicleId;
    private String loyaltyCardNo;
    /**
     * An int, so a response without it reads as 0, not as absent.
     */
    private int loar;

    /**
     * @return the authorization method name, or "4" while waiting for a voice authorization code
     */
    public String getAuthorisationMethod() {
        return authorisationMethod;
    }

    /**
     * Stores the argument as is; passing null clears the value.
     */
    public void setAuthorisationMethod(String authorisationMethod) {
        this.authorisationMethod = authorisationMethod;
    }

    public String getAuthorisingEntity() {
        return authorisingEntity;
    }

    public void setAuthorisingEntity(String authorisingEntity) {
        this.authorisingEntity = authorisingEntity;
    }

    /**
     * @return "@" means signature
     */
    public String getVerificationMethod() {
        return verificationMethod;
    }

    public void setVerificationMethod(String verificationMethod) {
        this.verificationMethod = verificationMethod;
    }

    public String getPosEntryMode() {
        return posEntryMode;
    }

    public void setPosEntryMode(String posEntryMode) {
        this.posEntryMode = posEntryMode;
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

    public String getCryptogram() {
        return cryptogram;
    }

    public void setCryptogram(String cryptogram) {
        this.cryptogram = cryptogram;
    }

    public String getTransactionStatusInformation() {
        return transactionStatusInformation;
    }

    public void setTransactionStatusInformation(String transactionStatusInformation) {
        this.transactionStatusInformation = transactionStatusInformation;
    }

    public String getTerminalVerificationResults() {
        return terminalVerificationResults;
    }

    public void setTerminalVerificationResults(String terminalVerificationResults) {
        this.terminalVerificationResults = terminalVerificationResults;
    }

    public String getCardProductName() {
        return cardProductName;
    }

    public void setCardProductName(String cardProductName) {
        this.cardProductName = cardProductName;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getRetrievalReferenceNumber() {
        return retrievalReferenceNumber;
    }

    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
        this.retrievalReferenceNumber = retrievalReferenceNumber;
    }

    public String getAed() {
        return aed;
    }

    public void setAed(String aed) {
        this.aed = aed;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getCardVerificationResult() {
        return cardVerificationResult;
    }

    public void setCardVerificationResult(String cardVerificationResult) {
        this.cardVerificationResult = cardVerificationResult;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setLoyaltyCardNo(String loyaltyCardNo) {
        this.loyaltyCardNo = loyaltyCardNo;
    }

    public int getLoar() {
        return loar;
    }

    /**
     * Any int is accepted, negatives included.
     */
    public void setLoar(int loar) {
        this.loar = loar;
    }

    /**
     * The loyalty card number is shown only as present or not.
     */
    @Override
    public String toString() {
        // Fields print in declaration order, except that loar comes before loyaltyCardNo, which
        // prints as true or false: a set number gives "loyaltyCardNo=true", and an empty string
        // also gives true, because only null counts as absent.
        return "AdditionalTransactionData [authorisationMethod=" + authorisationMethod + ", authorisingEntity="
                + authorisingEntity + ", verificationMethod=" + verificationMethod + ", posEntryMode=" + posEntryMode
                + ", atc=" + atc + ", psn=" + psn + ", cryptogram=" + cryptogram + ", transactionStatusInformation="
                + transactionStatusInformation + ", terminalVerificationResults=" + terminalVerificationResults
                + ", cardProductName=" + cardProductName + ", aid=" + aid + ", retrievalReferenceNumber="
                + retrievalReferenceNumber + ", aed=" + aed + ", transactionId=" + transactionId + ", accountType="
                + accountType + ", cardVerificationResult=" + cardVerificationResult + ", mileage=" + mileage
                + ", vehicleId=" + vehicleId + ", loar=" + loar
                + ", loyaltyCardNo=" + (loyaltyCardNo != null) + "]";
    }
}
