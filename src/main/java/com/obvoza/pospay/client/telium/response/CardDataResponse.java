package com.obvoza.pospay.client.telium.response;

import com.obvoza.pospay.client.services.TrackFormatException;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.tlv.TLVException;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;

import org.apache.commons.codec.binary.Hex;
import org.jpos.iso.ISOException;
import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardDataResponse
{
    private static final Logger LOG = LoggerFactory.getLogger(CardDataResponse.class);

    private String maskedPan;
    private int issuerId;
    private String aid;
    private String track1;
    private String track2; 
    private String track3;
    private String track2Equiv;
    private String msisdn;
    private String nfc;
    private String readCardId;
    private String secondaryCardToken;
    private String primaryCardToken;
    private String entryMode;
    
    private String startSentinel = ";"; 
    private String endSentinel = "?";

    public CardDataResponse(byte[] data) throws TrackFormatException
    {
        LOG.debug("CardDataResponse data: " + data.length + " bytes");
        TLVList tlv = new TLVList();
        try
        {
            tlv.unpack(data);
        }
        catch (ISOException e)
        {
            String msg = "Could not parse TLV data"; 
            LOG.debug(msg, e);
            throw new TLVException(msg, e);
        }
        parseResponseData(tlv);
        // The tracks are parsed above and kept out of the log.
        for (TLVTag track : new TLVTag[] {TLVTag.TRACK1, TLVTag.TRACK2, TLVTag.TRACK3, TLVTag.TRACK2_EQUIV})
        {
            tlv.deleteByTag(track.getId());
        }
        LOG.info(TLVTag.printableTlvList(tlv));
    }
    
    private void parseResponseData(TLVList tlv) throws TrackFormatException
    {
        TLVHelper tlvHelper = new TLVHelper();
        
        if (tlv.hasTag(TLVTag.PAN.getId()))
        {
            maskedPan = tlvHelper.getString(tlv, TLVTag.PAN);
            int idxOfnull = maskedPan.indexOf('\u0000');
            if (idxOfnull > 0)
            {
                maskedPan =  maskedPan.substring(0, idxOfnull);
            }
            
        }
        if (tlv.hasTag(TLVTag.ISSUER_ID.getId()))
        {
            issuerId = tlvHelper.getInt(tlv, TLVTag.ISSUER_ID);
        }
        if (tlv.hasTag(TLVTag.APPLICATION_ID.getId()))
        {
            aid = new String(Hex.encodeHex(tlv.getValue(TLVTag.APPLICATION_ID.getId())));
        }
        if (tlv.hasTag(TLVTag.TRACK1.getId()))
        {
            track1 = tlvHelper.getString(tlv, TLVTag.TRACK1);
            int idxOfnull = track1.indexOf('\u0000');
            if (idxOfnull > 0)
            {
                track1 =  track1.substring(0, idxOfnull);
            }
        }
        if (tlv.hasTag(TLVTag.TRACK2.getId()))
        {
            track2 =  tlvHelper.getString(tlv, TLVTag.TRACK2);
            track2 = checkForSentinels(track2);
            int idxOfnull = track2.indexOf('\u0000');
            if (idxOfnull > 0)
            {
                track2 =  track2.substring(0, idxOfnull);
            }
        }
        if (tlv.hasTag(TLVTag.TRACK3.getId()))
        {
            track3 =  tlvHelper.getString(tlv, TLVTag.TRACK3);
            int idxOfnull = track3.indexOf('\u0000');
            if (idxOfnull > 0)
            {
                track3 =  track3.substring(0, idxOfnull);
            }
        }
        if (tlv.hasTag(TLVTag.TRACK2_EQUIV.getId()))
        {
            track2Equiv =  tlvHelper.getString(tlv, TLVTag.TRACK2_EQUIV);
            int idxOfnull = track2Equiv.indexOf('\u0000');
            if (idxOfnull > 0)
            {
                track2Equiv =  track2Equiv.substring(0, idxOfnull);
            }
        }
        if (tlv.hasTag(TLVTag.MSISDN.getId()))
        {
            msisdn =  tlvHelper.getString(tlv, TLVTag.MSISDN);
        }
        if (tlv.hasTag(TLVTag.NFC_PDI.getId()))
        {
            nfc =  tlvHelper.getString(tlv, TLVTag.NFC_PDI);
        }
        if (tlv.hasTag(TLVTag.READ_CARD_ID.getId()))
        {
            readCardId =  Integer.toString(tlvHelper.getInt(tlv, TLVTag.READ_CARD_ID));
        }
        if (tlv.hasTag(TLVTag.SECONDARY_CARD_TOKEN.getId()))
        {
            secondaryCardToken =  tlvHelper.getString(tlv, TLVTag.SECONDARY_CARD_TOKEN);
        }
        if (tlv.hasTag(TLVTag.PRIMARY_CARD_TOKEN.getId()))
        {
            primaryCardToken =  tlvHelper.getString(tlv, TLVTag.PRIMARY_CARD_TOKEN);
        }
        if (tlv.hasTag(TLVTag.ENTRY_MODE.getId()))
        {
            entryMode = tlvHelper.getString(tlv, TLVTag.ENTRY_MODE);
        }
    }

    public String getMaskedPan()
    {
        return maskedPan;
    }

    public int getIssuerId()
    {
        return issuerId;
    }

    public String getAid()
    {
        return aid;
    }

    public String getTrack1()
    {
        return track1;
    }

    public String getTrack2()
    {
        return track2;
    }

    public String getTrack3()
    {
        return track3;
    }

    public String getTrack2Equiv()
    {
        return track2Equiv;
    }

    public String getMsisdn()
    {
        return msisdn;
    }

    public String getNfc()
    {
        return nfc;
    }

    public String getReadCardId()
    {
        return readCardId;
    }

    public String getSecondaryCardToken()
    {
        return secondaryCardToken;
    }
    
    public String getPrimaryCardToken()
    {
        return primaryCardToken;
    }

    public String getEntryMode() {
        return entryMode;
    }

    private String checkForSentinels(String track) throws TrackFormatException
    {
        // Remove start and end sentinels if present
        if (track.contains(startSentinel))
        {
            track = stripStartSentinel(track);
        }

        if (track.contains(endSentinel))
        {
            track = stripEndSentinel(track);
        }

        return track;
    }

    private String stripStartSentinel(String track) throws TrackFormatException
    {
        // The start sentinel must be the first character in the string, otherwise the track is rejected
        if (track.startsWith(startSentinel))
        {
            track = track.substring(1);
            if (track.contains(startSentinel))  
            {
                // It appeared twice
                throw new TrackFormatException("Illegal track format of " + track); 
            }
        }
        else
        {
            throw new TrackFormatException("Illegal track format of " + track);
        }
        return track;
    }

    private String stripEndSentinel(String track)
    {
        int endSent = track.indexOf(endSentinel);
        track = track.substring(0, endSent);
        return track;
    }

    @Override
    public String toString()
    {
        return "CardDataResponse [maskedPan=" + maskedPan + ", issuerId="
                + issuerId + ", aid=" + aid + ", track1=" + track1
                + ", track2=" + track2 + ", track3=" + track3
                + ", track2Equiv=" + track2Equiv + ", msisdn=" + msisdn
                + ", nfc=" + nfc + ", readCardId=" + readCardId
                + ", primaryCardToken=" + primaryCardToken
                + ", secondaryCardToken=" + secondaryCardToken
                + ", entryMode= " + entryMode + "]";
    }
    
    
}
