package com.obvoza.pospay.client.telium.terminal.terminalCommunication.tcp;

import com.obvoza.pospay.client.commons.exceptions.TerminalCommunicationException;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.AckHandler;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.OutgoingMessageSender;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.util.CommunicationUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to send messages to terminal synchronized. Only one message can be
 * sent at a time.
 */
public class TCPSender implements OutgoingMessageSender, AckHandler {

    /**
     * Writes are serialised by locking the output stream itself, so outside writers must lock the
     * same object.
     */
    private final static Logger LOG = LoggerFactory.getLogger(TCPSender.class);

    /**
     * Acks and NAcks are recorded as true and false in arrival order; nothing in this class takes
     * them out of the queue.
     */
    private final BlockingQueue<Boolean> ackQueue = new LinkedBlockingQueue<Boolean>();
    private final CommunicationUtil util = new CommunicationUtil();
    private final OutputStream out;

    /**
     * Construct a TCPSender connected to a given OutputStream. Please note that
     * any thread which want to access this OutputStream from outside of this
     * class, should acquire the lock on the OutputStream before sending data,
     * as data will be disturbed.
     */
    public TCPSender(OutputStream out) {
        this.out = out;
    }

    @Override
    public final void sendMessage(byte[] request) {
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Message to send: " + util.getByteArrayAsHexString(request));
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Message to send (serial-style): " + new String(Hex.encodeHex(request)).toUpperCase());
            }

            // The lock covers write and flush together, so a message is never interleaved with
            // another writer's bytes.
            synchronized (out) {
                LOG.trace("Aquired lock on outputstream. Sending message..");

                out.write(request);
                out.flush();

                LOG.trace("Message successfully sent..");
            }
        } catch (IOException ioe) {
            LOG.debug("IOException: " + ioe.getMessage());
            LOG.error("IO exception when sending message to terminal.");
            // The IOException is wrapped in an unchecked exception, so callers of sendAck and
            // sendResponse see it as well.
            throw new TerminalCommunicationException("Error in sending TCP message to terminal", ioe);
        }
    }

    @Override
    public void sendAck() {
        LOG.trace("Acking message");
        sendMessage(new byte[]{(byte) ManisonConstants.ACK.getValue()});
    }

    @Override
    public void sendResponse(byte[] response) {
        sendMessage(response);
    }

    @Override
    public void handleAck() {
        ackQueue.add(true);
    }

    @Override
    public void handleNAck() {
        ackQueue.add(false);
    }

}
