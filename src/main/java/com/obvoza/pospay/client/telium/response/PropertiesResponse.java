/*
 * Decodes a terminal properties reply from TLV bytes into three things: a readable multi-line
 * text, an online flag, and a few values (version name, contactless status, additional data
 * version) exposed by getters. The constructor unpacks the bytes once and hands the same TLVList
 * to the text builder and then to the offline check. The text is what getDataDump returns.
 */
package com.obvoza.pospay.client.telium.response;

import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.tlv.TLVException;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;

import org.apache.commons.codec.binary.Hex;
import org.jpos.iso.ISOException;
import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesResponse implements DataDumpResponse
{

    private static final Logger LOG = LoggerFactory.getLogger(PropertiesResponse.class);
    
    private byte[] properties;
    private String response;
    /**
     * True only when the reply reports an offline transaction count of zero or less; set once by
     * checkOfflines.
     */
    private boolean isOnline;
    private String versionName;
    private String clessStatus;
    private int additionalDataVersion = 7; // Used when the terminal does not report a version

    /**
     * The raw bytes are logged as upper-case hex before parsing, so malformed input still shows up
     * in the debug log.
     */
    public PropertiesResponse(byte[] properties)
    {
        this.properties = properties;
        LOG.debug("PropertiesResponse data: " + new String(Hex.encodeHex(properties)).toUpperCase());
        TLVList tlv = new TLVList();
        try
        {
            tlv.unpack(properties);
        }
        catch (ISOException e)
        {
            String msg = "Could not parse TLV data"; 
            LOG.debug(msg, e);
            // The constructor declares no checked exceptions, so TLVException must be unchecked
            // and malformed data fails the caller at run time.
            throw new TLVException(msg, e);
        }
        // parseResponseData must run before any getter is used: besides returning the text, it is
        // the only place that sets versionName, clessStatus and additionalDataVersion.
        response = parseResponseData(tlv);
        isOnline = checkOfflines(tlv);
        LOG.info(TLVTag.printableTlvList(tlv));
    }

    /**
     * Each known tag that is present adds one "Label: value" line in a fixed order, and absent
     * tags are skipped. With no known tags, the result is an empty string, never null.
     */
    final String parseResponseData(TLVList tlv)
    {
        TLVHelper tlvHelper = new TLVHelper();
        
        StringBuilder props = new StringBuilder();
        
        if (tlv.hasTag(TLVTag.MERCHANT_ID.getId()))
        {
            String merchantId = tlvHelper.getString(tlv, TLVTag.MERCHANT_ID);
            props.append("Merchant Id: ").append(merchantId).append("\n");
        }
        if (tlv.hasTag(TLVTag.TERMINAL_ID.getId()))
        {
            String terminalId = tlvHelper.getString(tlv, TLVTag.TERMINAL_ID);
            props.append("Terminal Id: ").append(terminalId).append("\n");
        }
        if (tlv.hasTag(TLVTag.SOFTWARE_VERSION_NAME.getId()))
        {
            String versionName = tlvHelper.getString(tlv, TLVTag.SOFTWARE_VERSION_NAME);
            props.append("Software version name: ").append(versionName).append("\n");
            this.versionName = versionName;
        }
        if (tlv.hasTag(TLVTag.SOFTWARE_CHANGESET.getId()))
        {
            String changeset = tlvHelper.getString(tlv, TLVTag.SOFTWARE_CHANGESET);
            props.append("Software changeset: ").append(changeset).append("\n");
        }
        if (tlv.hasTag(TLVTag.SOFTWARE_DATE.getId()))
        {
            String date = tlvHelper.getString(tlv, TLVTag.SOFTWARE_DATE);
            props.append("Software date: ").append(date).append("\n");
        }
        if (tlv.hasTag(TLVTag.OS_SDK_VERSION.getId()))
        {
            String osVersion = tlvHelper.getString(tlv, TLVTag.OS_SDK_VERSION);
            props.append("OS/SDK version: ").append(osVersion).append("\n");
        }
        if (tlv.hasTag(TLVTag.SERIAL.getId()))
        {
            String serial = tlvHelper.getString(tlv, TLVTag.SERIAL);
            props.append("Serial number: ").append(serial).append("\n");
        }
        if (tlv.hasTag(TLVTag.MODEL.getId()))
        {
            String model = tlvHelper.getString(tlv, TLVTag.MODEL);
            props.append("Model: ").append(model).append("\n");
        }
        if (tlv.hasTag(TLVTag.TERMINAL_DATE_TIME.getId()))
        {
            String terminalDateTime = tlvHelper.getString(tlv, TLVTag.TERMINAL_DATE_TIME);
            props.append("Terminal date and time: ").append(terminalDateTime).append("\n");
        }
        if (tlv.hasTag(TLVTag.OFFLINE_COUNT.getId()))
        {
            // The offline count is read here only for display; checkOfflines reads the same tag
            // again to decide the online flag.
            int offlineCount = tlvHelper.getInt(tlv, TLVTag.OFFLINE_COUNT);
            props.append("Offline transactions: ").append(offlineCount).append("\n");
        }
        if (tlv.hasTag(TLVTag.OFFLINE_AMOUNT.getId()))
        {
            int offlineAmount = tlvHelper.getInt(tlv, TLVTag.OFFLINE_AMOUNT);
            props.append("Offlines total amount: ").append(offlineAmount).append("\n");
        }
        if (tlv.hasTag(TLVTag.OFFLINE_DATE.getId()))
        {
            int offlineDate = tlvHelper.getInt(tlv, TLVTag.OFFLINE_DATE);
            props.append("Date of first offline transacrtion: ").append(offlineDate).append("\n");
        }
        if (tlv.hasTag(TLVTag.MOCKUP.getId()))
        {
            boolean mockup = tlvHelper.getBoolean(tlv, TLVTag.MOCKUP);
            props.append("Mockup: ").append(mockup).append("\n");
        }
        if (tlv.hasTag(TLVTag.CLESS_STATUS.getId()))
        {
            String clessStatus = tlvHelper.getString(tlv, TLVTag.CLESS_STATUS);
            props.append("Contactless status: ").append(clessStatus).append("\n");
            this.clessStatus = clessStatus;
        }
        // The additional data version goes into the field only and adds no line to the text.
        if (tlv.hasTag(TLVTag.ADDITIONAL_DATA_VERSION.getId()))
        {
            this.additionalDataVersion = tlvHelper.getInt(tlv, TLVTag.ADDITIONAL_DATA_VERSION);
        }
        
        return props.toString();
    }

    /**
     * Reports online only when the OFFLINE_COUNT tag exists and is zero or less. A missing tag
     * gives false, the same as pending offline transactions.
     */
    private boolean checkOfflines(TLVList tlv)
    {
        TLVHelper tlvHelper = new TLVHelper();
        
        boolean isOnline = false;
        
        // See if there are any offlines...
        if (tlv.hasTag(TLVTag.OFFLINE_COUNT.getId()))
        {
            int offlineCount = tlvHelper.getInt(tlv, TLVTag.OFFLINE_COUNT);
            // For example, count 0 gives true (online), count 3 gives false, and -1 also gives
            // true.
            isOnline = offlineCount <= 0;
        }

        return isOnline;
    }

    @Override
    public byte[] getDataDump()
    {
        // The bytes use the platform default charset, because String.getBytes() is called without
        // one.
        return response.getBytes();
    }

    public boolean isOnline()
    {
        return isOnline;
    }

    /**
     * Null when the reply had no software version name tag.
     */
    public String getSoftwareVersionName()
    {
        return versionName;
    }

    /**
     * Null when the reply had no contactless status tag.
     */
    public String getContactlessStatus()
    {
        return clessStatus;
    }

    /**
     * Returns 7 unless the reply carried the additional data version tag.
     */
    public int getAdditionalDataVersion()
    {
        return additionalDataVersion;
    }
}
