package com.obvoza.pospay.client.telium.response;

import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.tlv.TLVException;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;

import org.jpos.iso.ISOException;
import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One piece of a file the terminal returns during a data dump (status
 * MANCMD_RESPONSE_DATA_DUMP, 2063). The terminal answers a DataDumpRequest (2059) with one or more
 * 2063 messages; their payload is TLV:
 * <ul>
 * <li>DUMP_FILE (9F 99 80 09, 1 byte): the DataDumpType value of the request being answered;</li>
 * <li>ADDITIONAL_RESPONSE_DATA_PRIVATE (9F 99 31, at most 1024 bytes): the next bytes of the file,
 * in order; absent or empty for an empty file;</li>
 * <li>MORE_DATA_OPTION (9F 99 17, 1 byte): 1 while further pieces of the same dump follow, 0 on the
 * last piece. A missing tag counts as 0, so a file that fits one message needs no flag.</li>
 * </ul>
 * The client appends the pieces to the file it opened for the dump and closes the file after the
 * last one.
 */
public class TerminalFileResponse implements DataDumpResponse {

    private static final Logger LOG = LoggerFactory.getLogger(TerminalFileResponse.class);

    /**
     * Starts empty, so a piece without the data tag gives a zero-length array, not null.
     */
    private byte[] dataDump = new byte[0];
    /**
     * Defaults to false, so a message without MORE_DATA_OPTION is taken as the last piece.
     */
    private boolean moreDataAvailable;

    /**
     * Parses the payload at once, so malformed data throws TLVException here.
     */
    public TerminalFileResponse(byte[] data) {
        TLVList tlv = new TLVList();
        try {
            // unpack reports malformed input as the checked ISOException. It is rethrown as
            // TLVException, which is unchecked because this constructor declares nothing.
            tlv.unpack(data);
        } catch (ISOException e) {
            String msg = "Could not parse TLV data";
            LOG.debug(msg, e);
            throw new TLVException(msg, e);
        }
        if (tlv.hasTag(TLVTag.ADDITIONAL_RESPONSE_DATA_PRIVATE.getId())) {
            this.dataDump = tlv.getValue(TLVTag.ADDITIONAL_RESPONSE_DATA_PRIVATE.getId());
        }
        if (tlv.hasTag(TLVTag.MORE_DATA_OPTION.getId())) {
            // Read only when the tag is present, so a missing flag keeps the false default.
            this.moreDataAvailable = new TLVHelper().getBoolean(tlv, TLVTag.MORE_DATA_OPTION);
        }
        LOG.debug("Data dump piece of " + dataDump.length + " bytes, more to come: " + moreDataAvailable);
    }

    @Override
    public byte[] getDataDump() {
        return dataDump;
    }

    /**
     * False on the last piece of the dump.
     */
    public boolean isMoreDataAvailable() {
        return moreDataAvailable;
    }
}
