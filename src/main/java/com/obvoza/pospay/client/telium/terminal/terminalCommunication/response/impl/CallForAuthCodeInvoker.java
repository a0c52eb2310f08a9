/*
 * Unpacks the TLV payload of the terminal's call for an auth code on the reading thread. It takes
 * the optional phone number, cuts off its NUL padding, and queues it on the state processing
 * queue, where the call is then handled.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.CallForAuthCode;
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
 * Queues the terminal's call for a voice authorisation code (status 2054, TLV
 * VOICE_AUTH_PHONE_NUMBER with the number to call, if any) as CallForAuthCode.
 */
@Service
public class CallForAuthCodeInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(CallForAuthCodeInvoker.class);

    /**
     * Spring fills this field with the bean named stateProcessingQueue, the same bean the other
     * invokers here are wired to; in an instance made with new it stays null.
     */
    @Autowired
    @Qualifier("stateProcessingQueue")
    protected StateProcessingQueue stateProcessingQueue;

    @Override
    public void execute(Response response) {
        TLVList tlv = new TLVList();
        try {
            // An ISOException from jPOS is rethrown as the unchecked TLVException, so it leaves
            // execute on the reading thread before anything is queued.
            tlv.unpack(response.getData());
        } catch (ISOException e) {
            throw new TLVException("Could not parse TLV data", e);
        }
        // This stays null when the tag is absent, while a tag that holds only NUL padding gives an
        // empty string.
        String phoneNumber = null;
        if (tlv.hasTag(TLVTag.VOICE_AUTH_PHONE_NUMBER.getId())) {
            phoneNumber = cutAtNul(new TLVHelper().getString(tlv, TLVTag.VOICE_AUTH_PHONE_NUMBER));
        }
        LOG.info("Terminal calls for an auth code, phone number " + phoneNumber);
        stateProcessingQueue.putProcessQueueAction(new CallForAuthCode(phoneNumber));
    }

    /**
     * Text tags may be NUL-padded, so the text ends at the first NUL.
     */
    private String cutAtNul(String text) {
        // For example "12345\0\0" becomes "12345", and text without any NUL is returned whole.
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }
}
