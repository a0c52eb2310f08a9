package com.obvoza.pospay.client.data.util;

import com.obvoza.pospay.client.data.model.CardIssuer;
import com.obvoza.pospay.client.util.PanUtils;

import java.io.Serializable;

/**
 * The card data of a request: PAN (clear or masked; a masked PAN contains "*"), raw track, AID,
 * expiry, MSISDN and NFC data, and the card issuer found for it. It is stored with its request.
 */
public class Track implements Serializable {

    /**
     * The version is fixed because a track is serialized with its request.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int trackNumber;
    private String trackData;
    private String pan;
    private String aid;
    private String msisdn;
    private String nfc;
    /**
     * Set apart from the PAN, and null until an issuer has been found.
     */
    private CardIssuer cardIssuer;
    private String cardName;
    private String expireDate;

    public Track() {
    }

    /**
     * @param trackNumber the magnetic track the data comes from: 1, 2 or 3
     */
    public Track(int trackNumber, String trackData) {
        this.trackNumber = trackNumber;
        this.trackData = trackData;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getTrackData() {
        return trackData;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setNfc(String nfc) {
        this.nfc = nfc;
    }

    /**
     * @return the card issuer, or null when none was found
     */
    public CardIssuer getCardIssuer() {
        return cardIssuer;
    }

    public void setCardIssuer(CardIssuer cardIssuer) {
        this.cardIssuer = cardIssuer;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    /**
     * @return the expiry date as yyMM, or null when unknown
     */
    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * The PAN is masked and the raw track, expiry, MSISDN and NFC data are shown only as present
     * or not.
     */
    @Override
    public String toString() {
        // Raw track, expiry, MSISDN and NFC show only as true or false, so they never reach a log
        // line. The issuer shows as its acquirer issuer id only.
        return "Track [trackNumber=" + trackNumber + ", pan=" + PanUtils.maskPan(pan) + ", cardName=" + cardName
                + ", aid=" + aid + ", cardIssuer=" + (cardIssuer == null ? null : cardIssuer.getAcquirerIssuerId())
                + ", trackData=" + (trackData != null) + ", expireDate=" + (expireDate != null) + ", msisdn="
                + (msisdn != null) + ", nfc=" + (nfc != null) + "]";
    }
}
