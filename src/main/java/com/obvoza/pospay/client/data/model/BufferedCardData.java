package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * Card data the terminal read before the request was sent. The store keeps at most one.
 */
public class BufferedCardData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The tracks have setters only; nothing in this class reads them back except toString's
     * presence check.
     */
    private String track1;
    private String track2;
    private String track3;
    /**
     * Masked, which is why toString prints it in full while the tracks are hidden.
     */
    private String pan;
    private String aid;
    private String track2Equiv;
    /**
     * Text such as "K", unlike ServerRequest.getEntryMode, which is only 0 for key entry or 1 for
     * any other.
     */
    private String entryMode;

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    /**
     * @param pan the masked PAN
     */
    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setTrack2Equiv(String track2Equiv) {
        this.track2Equiv = track2Equiv;
    }

    /**
     * @return the terminal's entry mode, "K" for contactless
     */
    public String getEntryMode() {
        return entryMode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    /**
     * Tracks hold the clear PAN, so only whether each is present is shown.
     */
    @Override
    public String toString() {
        return "BufferedCardData [pan=" + pan + ", aid=" + aid + ", entryMode=" + entryMode + ", track1="
                + (track1 != null) + ", track2=" + (track2 != null) + ", track3=" + (track3 != null)
                + ", track2Equiv=" + (track2Equiv != null) + "]";
    }
}
