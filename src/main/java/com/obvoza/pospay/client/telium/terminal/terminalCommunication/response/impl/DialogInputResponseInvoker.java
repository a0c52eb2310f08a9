/*
 * Unpacks the TLV payload of the terminal's dialog input message, takes the ECR_TAG_DIALOG_INPUT
 * text with its NUL padding cut off, and queues it for the state processing. Parsing happens on
 * the reading thread, so a payload that does not unpack throws TLVException from execute and
 * nothing is queued.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.TerminalDialogInputReceived;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;
import com.obvoza.pospay.client.telium.tlv.TLVException;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;

import org.jpos.iso.ISOException;
import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Queues the text the cardholder entered on the terminal (status 2076, TLV
 * ECR_TAG_DIALOG_INPUT, empty when the tag is missing) as TerminalDialogInputReceived.
 */
@Service
public class DialogInputResponseInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(DialogInputResponseInvoker.class);

    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Override
    public void execute(Response response) {
        TLVList tlv = new TLVList();
        try {
            tlv.unpack(response.getData());
        } catch (ISOException e) {
            throw new TLVException("Could not parse TLV data", e);
        }
        // cutAtNul calls indexOf on this result, so it relies on getString returning a non-null
        // string, an empty one when the tag is missing.
        String input = cutAtNul(new TLVHelper().getString(tlv, TLVTag.ECR_TAG_DIALOG_INPUT));
        LOG.debug("Terminal dialog input received");
        stateProcessingQueue.putProcessQueueAction(new TerminalDialogInputReceived(input));
    }

    /**
     * Text tags may be NUL-padded, so the text ends at the first NUL.
     */
    private String cutAtNul(String text) {
        // For example "1234\0\0" becomes "1234", and a value that is all NUL padding becomes an
        // empty string.
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }
}
