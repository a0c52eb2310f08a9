/*
 * Bundles thirty-three fields of one transaction, filled by setters and read by getters with no
 * checks, so a request holds whatever its builder set. The protected copy constructor lets a
 * subclass such as AdditionalDataRequest start from an existing request, and the fieldsToString
 * hook lets subclasses, that one and ReversalInvocation, add their fields to toString.
 * getAmountByType is the only lookup: it scans a set of Amount values for one type. Collections
 * and the track are held by reference, so changes made through a getter's result show in the
 * request.
 */
package com.obvoza.pospay.client.data.model;

import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.util.PanUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The authorization request of one transaction, as the services build it and the store keeps it.
 * Its id is the "server request id" the terminal echoes back. Amount types: 0 total, 1 cashback,
 * 2 tip, 3 VAT, 5 surcharge, 6 loyalty cash, 7 gambling.
 */
public class ServerRequest implements Serializable {

    /**
     * Serialization writes every field below, so each Amount, Track and AdditionalDataItem held
     * must itself be serializable, or writing fails at run time.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 0 until the store assigns it; the copy constructor carries it over unchanged, so a copy and
     * its source share one id.
     */
    private long id;
    private String serviceName;
    private String processingCode;
    /**
     * Starts as an empty set for a request built with the no-arg constructor, but setAmounts and
     * the copy constructor can leave it null.
     */
    private Set<Amount> amounts = new HashSet<>();
    private Track trackData;
    /**
     * Defaults to 0, which the getter names key entry, so a request whose mode was never set reads
     * as key-entered.
     */
    private int entryMode;
    private String posReference;
    private String loyaltyPan;
    private String cardToken;
    private String cardOwnerID;
    private String preAuthCode;
    private String authCode;
    private int issuerId;
    private int acqId;
    /**
     * Defaults to 0, which reads as online by the getter's rule.
     */
    private int offlineMode;
    private int offlineAttempts;
    private int session;
    private int stan;
    /**
     * Null until set, unlike amounts, so code that iterates it must check for null first.
     * AdditionalDataItem does not override equals or hashCode, so two items with the same name and
     * value both stay in the set.
     */
    private Set<AdditionalDataItem> additionalDataItems;
    private String cashierRef;
    private int conditionCode;
    private String currency;
    private int pinPadProfile;
    private long processStart;
    private int shiftNum;
    private int timeout;
    private int verifyMethod;
    private boolean forceOffline;
    private boolean splitPayment;
    private boolean recurring;
    private String arn;
    private String upc;
    private long timeStamp;

    /**
     * Leaves every number at 0, each flag false, each string and additionalDataItems null, and
     * amounts an empty set.
     */
    public ServerRequest() {
    }

    /**
     * Copies every field of the other request; the amounts and items go into sets of their own,
     * the track is shared.
     */
    protected ServerRequest(ServerRequest other) {
        this.id = other.id;
        this.serviceName = other.serviceName;
        this.processingCode = other.processingCode;
        // A new HashSet of the same Amount objects: adding or removing on the copy leaves the
        // source's set alone, but each element is shared; a null set stays null.
        this.amounts = other.amounts == null ? null : new HashSet<>(other.amounts);
        // Both requests point at one Track object, so a change made through either one's track
        // shows in the other.
        this.trackData = other.trackData;
        this.entryMode = other.entryMode;
        this.posReference = other.posReference;
        this.loyaltyPan = other.loyaltyPan;
        this.cardToken = other.cardToken;
        this.cardOwnerID = other.cardOwnerID;
        this.preAuthCode = other.preAuthCode;
        this.authCode = other.authCode;
        this.issuerId = other.issuerId;
        this.acqId = other.acqId;
        this.offlineMode = other.offlineMode;
        this.offlineAttempts = other.offlineAttempts;
        this.session = other.session;
        this.stan = other.stan;
        // The same shallow copy as amounts; since items compare by identity, the copy holds the
        // very same item objects.
        this.additionalDataItems = other.additionalDataItems == null ? null : new HashSet<>(other.additionalDataItems);
        this.cashierRef = other.cashierRef;
        this.conditionCode = other.conditionCode;
        this.currency = other.currency;
        this.pinPadProfile = other.pinPadProfile;
        this.processStart = other.processStart;
        this.shiftNum = other.shiftNum;
        this.timeout = other.timeout;
        this.verifyMethod = other.verifyMethod;
        this.forceOffline = other.forceOffline;
        this.splitPayment = other.splitPayment;
        this.recurring = other.recurring;
        this.arn = other.arn;
        this.upc = other.upc;
        this.timeStamp = other.timeStamp;
    }

    /**
     * @return the value of the first amount of the type in the set, 0 when there is none
     */
    public int getAmountByType(Set<Amount> amounts, int type) {
        // A null set gives 0 at once; the method reads only its argument, never this request's own
        // amounts field, so callers pass getAmounts() or another set.
        if (amounts != null) {
            for (Amount amount : amounts) {
                // Returns on the first match in the set's iteration order, which for a HashSet
                // such as the one this class makes is not fixed, so with two amounts of one type
                // either value may come back. Example: for {type 0 = 1500, type 2 = 200}, type 2
                // gives 200.
                if (amount.getType() == type) {
                    return amount.getValue();
                }
            }
        }
        // No match also gives 0, so a missing amount and an amount of 0 look the same: type 1 on
        // the set above gives 0.
        return 0;
    }

    /**
     * @return given by the store on the first save; 0 until then
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @return the two-digit code of the service, e.g. "00" for a purchase
     */
    public String getProcessingCode() {
        return processingCode;
    }

    public void setProcessingCode(String processingCode) {
        this.processingCode = processingCode;
    }

    /**
     * @return the live set; changes to it change the request
     */
    public Set<Amount> getAmounts() {
        return amounts;
    }

    /**
     * Keeps the given set itself, with no copy; passing null makes getAmounts return null while
     * getAmountByType(getAmounts(), t) returns 0.
     */
    public void setAmounts(Set<Amount> amounts) {
        this.amounts = amounts;
    }

    public Track getTrackData() {
        return trackData;
    }

    public void setTrackData(Track trackData) {
        this.trackData = trackData;
    }

    /**
     * @return 0 key entry, 1 any other
     */
    public int getEntryMode() {
        return entryMode;
    }

    public void setEntryMode(int entryMode) {
        this.entryMode = entryMode;
    }

    public String getPosReference() {
        return posReference;
    }

    public void setPosReference(String posReference) {
        this.posReference = posReference;
    }

    public String getLoyaltyPan() {
        return loyaltyPan;
    }

    public void setLoyaltyPan(String loyaltyPan) {
        this.loyaltyPan = loyaltyPan;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getCardOwnerID() {
        return cardOwnerID;
    }

    public void setCardOwnerID(String cardOwnerID) {
        this.cardOwnerID = cardOwnerID;
    }

    /**
     * @return the pre-authorization id
     */
    public String getPreAuthCode() {
        return preAuthCode;
    }

    public void setPreAuthCode(String preAuthCode) {
        this.preAuthCode = preAuthCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * @return the issuer id the terminal reported
     */
    public int getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(int issuerId) {
        this.issuerId = issuerId;
    }

    public int getAcqId() {
        return acqId;
    }

    public void setAcqId(int acqId) {
        this.acqId = acqId;
    }

    /**
     * @return 0 online, 1 offline
     */
    public int getOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(int offlineMode) {
        this.offlineMode = offlineMode;
    }

    public int getOfflineAttempts() {
        return offlineAttempts;
    }

    public void setOfflineAttempts(int offlineAttempts) {
        this.offlineAttempts = offlineAttempts;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getStan() {
        return stan;
    }

    public void setStan(int stan) {
        this.stan = stan;
    }

    public Set<AdditionalDataItem> getAdditionalDataItems() {
        return additionalDataItems;
    }

    public void setAdditionalDataItems(Set<AdditionalDataItem> additionalDataItems) {
        // Stored by reference, like amounts; null is accepted.
        this.additionalDataItems = additionalDataItems;
    }

    public String getCashierRef() {
        return cashierRef;
    }

    public void setCashierRef(String cashierRef) {
        this.cashierRef = cashierRef;
    }

    public int getConditionCode() {
        return conditionCode;
    }

    public void setConditionCode(int conditionCode) {
        this.conditionCode = conditionCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getPinPadProfile() {
        return pinPadProfile;
    }

    public void setPinPadProfile(int pinPadProfile) {
        this.pinPadProfile = pinPadProfile;
    }

    /**
     * @return when the transaction was prepared, in ms since the epoch
     */
    public long getProcessStart() {
        return processStart;
    }

    public void setProcessStart(long processStart) {
        this.processStart = processStart;
    }

    public int getShiftNum() {
        return shiftNum;
    }

    public void setShiftNum(int shiftNum) {
        this.shiftNum = shiftNum;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getVerifyMethod() {
        return verifyMethod;
    }

    public void setVerifyMethod(int verifyMethod) {
        this.verifyMethod = verifyMethod;
    }

    public boolean getForceOffline() {
        return forceOffline;
    }

    public boolean getSplitPayment() {
        return splitPayment;
    }

    public void setSplitPayment(boolean splitPayment) {
        this.splitPayment = splitPayment;
    }

    public boolean getRecurring() {
        return recurring;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    /**
     * @return the authorization reference number
     */
    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    /**
     * @return the universal product code of a gift card
     */
    public String getUpc() {
        return upc;
    }

    /**
     * @param timeStamp the terminal's transaction time, in ms since the epoch
     */
    public void setTimeStamp(long timeStamp) {
        // Only toString reads this field in this class; there is no getter.
        this.timeStamp = timeStamp;
    }

    /**
     * The PANs are masked.
     */
    @Override
    public String toString() {
        // Prints twenty-one fields plus the hook's text; cardOwnerID, offlineAttempts,
        // additionalDataItems, conditionCode, pinPadProfile, shiftNum, timeout, verifyMethod, the
        // three flags and upc are left out. The track prints through its own toString. For a
        // ReversalInvocation the text ends "timeStamp=..., originalId=...,
        // originalServiceName=..., orgStan=..., orgTxnDate=..., originalOfflineMode=...]".
        return getClass().getSimpleName() + " [id=" + id + ", serviceName=" + serviceName + ", processingCode="
                + processingCode + ", amounts=" + amounts + ", posReference=" + posReference + ", trackData="
                + trackData + ", loyaltyPan=" + PanUtils.maskPan(loyaltyPan) + ", entryMode=" + entryMode
                + ", issuerId=" + issuerId + ", acqId=" + acqId + ", offlineMode=" + offlineMode + ", stan=" + stan
                + ", session=" + session + ", authCode=" + authCode + ", preAuthCode=" + preAuthCode + ", arn="
                + arn + ", cardToken=" + cardToken + ", cashierRef=" + cashierRef + ", currency=" + currency
                + ", processStart=" + processStart + ", timeStamp=" + timeStamp + fieldsToString() + "]";
    }

    /**
     * @return the fields a subclass adds, each starting with ", "
     */
    protected String fieldsToString() {
        // The base adds nothing, so a plain ServerRequest's text closes right after timeStamp.
        return "";
    }
}
