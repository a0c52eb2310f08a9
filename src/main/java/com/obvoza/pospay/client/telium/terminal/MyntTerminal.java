package com.obvoza.pospay.client.telium.terminal;

import com.obvoza.pospay.client.commons.exceptions.TerminalCommunicationException;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.CancelAndEndService;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.AckHandler;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.TerminalRequestResponse;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.tcp.TCPSender;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.tcptunnel.ProxySocket;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.MessageType;
import com.obvoza.pospay.client.telium.util.ByteHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The TCP link to the payment terminal. The client connects to terminal.host:terminal.port on
 * first use, and again after a reset or a lost link. Every message is one frame:
 *
 * <pre>
 * STX 0x02 | LEN 2 bytes big-endian (count of TYPE..PAYLOAD) | TYPE 1 byte | CODE 2 bytes signed big-endian | PAYLOAD
 * </pre>
 *
 * Requests go out as TYPE 6 with the command as CODE and the TLV pack as PAYLOAD. One thread per
 * connection reads: it answers every frame with a bare ACK (NAK for a malformed one), hands each
 * TYPE 7 frame to the listeners as a Response, and serves each TYPE 8 tunnel frame through the
 * ProxySocket with a TYPE 9 answer. A bare ACK or NAK between frames goes to the AckHandler.
 */
@Component
public class MyntTerminal {

    private static final Logger LOG = LoggerFactory.getLogger(MyntTerminal.class);

    private static final int STX = 0x02;
    /**
     * TYPE and CODE, the part of LEN that is not payload.
     */
    private static final int HEADER_LENGTH = 3;
    /**
     * LEN is an unsigned 16-bit count that includes TYPE and CODE, so a payload holds at most
     * 65535 - 3 = 65532 bytes.
     */
    private static final int MAX_PAYLOAD = 0xFFFF - HEADER_LENGTH;
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    /**
     * The status byte of a tunnel answer.
     */
    private static final byte TUNNEL_OK = 0;
    private static final byte TUNNEL_FAILED = 1;

    @Value("${terminal.host}")
    private String host;

    @Value("${terminal.port}")
    private int port;

    @Autowired
    @Qualifier("stateProcessingQueue")
    private StateProcessingQueue stateProcessingQueue;

    @Autowired
    private ProxySocket proxySocket;

    private final ByteHelper byteHelper = new ByteHelper();

    /**
     * The reading thread iterates this list while other threads may add to it. An add made during
     * a delivery does not affect the loop already running.
     */
    private final List<ResponseListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The open connection and its writer, both null while there is none; guarded by this.
     */
    private Socket socket;
    /**
     * Written to only by the reading thread and the locked send paths, and always together with
     * socket.
     */
    private TCPSender sender;

    /**
     * Set while a state holds the PIN entry device open; the next reset then keeps the link.
     */
    private boolean preventConnectionReset;

    /**
     * True from a request until the state machine is back in READY. Only then does a lost link end
     * an exchange.
     */
    private volatile boolean transactionRunning;

    /**
     * Sends a request to the terminal, connecting first if needed. The request is packed here, on
     * the caller's thread, so a payload that does not pack (BufferOverflowException,
     * TLVException) reaches the caller. A link failure throws TerminalCommunicationException.
     */
    public void sendRequest(OutgoingRequest request) {
        // Packed before transactionRunning is set, so a payload that does not pack leaves the
        // exchange state unchanged.
        byte[] payload = request.getTLVPack();
        ManisonConstants command = request.getManisonCommandType();
        LOG.info("Sending " + command + " to terminal");
        // Set before sending. If this send fails, connectionLost then sees a running exchange and
        // ends it.
        transactionRunning = true;
        send(frame(ManisonConstants.MAN_PACKET_CMD_RS, command.getValue(), payload), false);
    }

    /**
     * Sends the ECR's answer to a request of the terminal. An answer without a command of its own
     * goes out under MANCMD_CALL_FOR_AUTH_CODE, the only terminal request the ECR answers.
     */
    public void sendResponse(TerminalRequestResponse response) {
        ManisonConstants command = response.getCommand() != null
                ? response.getCommand() : ManisonConstants.MANCMD_CALL_FOR_AUTH_CODE;
        LOG.info("Sending answer " + command + " to terminal");
        // Unlike sendRequest, an answer does not mark an exchange as running.
        send(frame(ManisonConstants.MAN_PACKET_CMD_RS, command.getValue(), response.getData()), true);
    }

    /**
     * Listeners are told of every status message, in the order they were added.
     */
    public void addResponseListener(ResponseListener listener) {
        listeners.add(listener);
    }

    /**
     * The exchange with the terminal is over: a link lost from now on ends nothing and is only
     * logged. Needs no connection.
     */
    public void transactionDone() {
        LOG.debug("Terminal transaction done");
        transactionRunning = false;
    }

    /**
     * Closes the link so that the next request starts on a fresh connection, unless a state that
     * holds the PIN entry device open has blocked this reset.
     */
    public synchronized void resetTerminalCommunication() {
        if (preventConnectionReset) {
            // The block covers one reset, as its name says; the state sets it again when it
            // reopens the device.
            preventConnectionReset = false;
            LOG.info("Terminal connection kept open: the PIN entry device is held open");
            return;
        }
        LOG.info("Resetting terminal connection");
        closeConnection();
    }

    /**
     * Drops the link and connects again at once. A failure is only logged; the next request tries
     * again and reports it.
     */
    public synchronized void reconnectTerminal() {
        LOG.info("Reconnecting to terminal");
        // Unlike resetTerminalCommunication, this ignores preventConnectionReset and leaves that
        // flag as it is.
        closeConnection();
        try {
            connectedSender();
        } catch (IOException e) {
            LOG.error("Could not reconnect to terminal at " + host + ":" + port, e);
        }
    }

    public synchronized void preventConnectionResetOnNextReset() {
        preventConnectionReset = true;
    }

    public synchronized void acceptConnectionResetOnNextReset() {
        preventConnectionReset = false;
    }

    /**
     * Closing the socket also ends its reading thread.
     */
    @PreDestroy
    public synchronized void close() {
        closeConnection();
    }

    private synchronized void send(byte[] frame, boolean response) {
        try {
            if (response) {
                connectedSender().sendResponse(frame);
            } else {
                connectedSender().sendMessage(frame);
            }
        } catch (IOException e) {
            // Read under the lock. When connecting failed, socket is still null, so connectionLost
            // treats the failure as current.
            connectionLost(socket, e);
            throw new TerminalCommunicationException("Could not connect to terminal at " + host + ":" + port, e);
        } catch (TerminalCommunicationException e) {
            // Wrapped so that CancelAndEndService always carries an IOException.
            connectionLost(socket, new IOException(e.getMessage(), e));
            throw e;
        }
    }

    /**
     * The writer of the open connection; connects and starts the reading thread first when there
     * is none. Called with the lock held.
     */
    private TCPSender connectedSender() throws IOException {
        if (socket == null) {
            Socket newSocket = new Socket();
            try {
                newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
                // Frames and single-byte ACKs go out at once instead of waiting to be combined
                // with later writes.
                newSocket.setTcpNoDelay(true);
            } catch (IOException e) {
                // An unconnected socket is closed, so a failed attempt holds no descriptor.
                newSocket.close();
                throw e;
            }
            TCPSender newSender = new TCPSender(newSocket.getOutputStream());
            // Published only after connect and getOutputStream have succeeded, so a failed attempt
            // leaves socket null.
            socket = newSocket;
            sender = newSender;
            // Each reader gets its own socket and sender, so after a reconnect an old reader never
            // touches the new connection.
            Thread reader = new Thread(() -> read(newSocket, newSender), "terminal-reader");
            reader.setDaemon(true);
            reader.start();
            LOG.info("Connected to terminal at " + host + ":" + port);
        }
        return sender;
    }

    /**
     * Called with the lock held.
     */
    private void closeConnection() {
        if (socket != null) {
            Socket closing = socket;
            // Cleared before closing, so the reading thread sees its socket is no longer current
            // and ends quietly instead of reporting a lost link.
            socket = null;
            sender = null;
            try {
                closing.close();
            } catch (IOException e) {
                LOG.debug("Error closing terminal connection", e);
            }
        }
    }

    /**
     * Ends a connection that failed (null: one that could not be opened). Nothing happens when
     * that connection was already closed or replaced. During an exchange the state machine is
     * told, so it can end the running service.
     */
    private synchronized void connectionLost(Socket lostSocket, IOException e) {
        // Compared by identity: a reader whose connection was closed or replaced ends without
        // closing the current link or cancelling anything.
        if (lostSocket != socket) {
            return;
        }
        closeConnection();
        if (transactionRunning) {
            LOG.error("Terminal connection lost during an exchange", e);
            // Cleared here, so one lost exchange queues only one CancelAndEndService.
            transactionRunning = false;
            stateProcessingQueue.putProcessQueueAction(new CancelAndEndService(e));
        } else {
            LOG.warn("Terminal connection lost: " + e.getMessage());
        }
    }

    /**
     * The reading loop of one connection; it runs until the connection ends.
     */
    private void read(Socket readSocket, TCPSender readSender) {
        // ACKs and NAKs are reported to this connection's own sender.
        AckHandler ackHandler = readSender;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(readSocket.getInputStream()));
            while (true) {
                // The loop ends only by an exception, for example when closing the socket makes
                // read throw.
                int b = in.read();
                if (b < 0) {
                    throw new EOFException("Terminal closed the connection");
                } else if (b == ManisonConstants.ACK.getValue()) {
                    ackHandler.handleAck();
                } else if (b == ManisonConstants.NAK.getValue()) {
                    LOG.warn("Terminal rejected a frame (NAK)");
                    ackHandler.handleNAck();
                } else if (b == STX) {
                    readFrame(in, readSender);
                } else {
                    LOG.warn(String.format("Skipping byte 0x%02X outside a frame", b));
                }
            }
        } catch (IOException e) {
            connectionLost(readSocket, e);
        } catch (TerminalCommunicationException e) {
            // Writing an ACK or a tunnel answer failed.
            connectionLost(readSocket, new IOException(e.getMessage(), e));
        }
    }

    private void readFrame(DataInputStream in, TCPSender readSender) throws IOException {
        // 0 to 65535 bytes, covering TYPE, CODE and PAYLOAD.
        int length = in.readUnsignedShort();
        byte[] body = new byte[length];
        in.readFully(body);
        // A body too short for TYPE and CODE, or a type with no MessageType, is NAKed. The body
        // has already been read in full, so the next frame starts in step.
        MessageType messageType = length >= HEADER_LENGTH ? MessageType.getByPacketType(body[0] & 0xFF) : null;
        if (messageType == null) {
            LOG.warn("Malformed frame from terminal: " + ByteHelper.getBytesAsHexString(body));
            readSender.sendMessage(new byte[]{(byte) ManisonConstants.NAK.getValue()});
            return;
        }
        // Signed big-endian: bytes 0x07 0xD1 give 2001, and 0xFF 0xFF give -1.
        int code = (short) (((body[1] & 0xFF) << 8) | (body[2] & 0xFF));
        byte[] payload = Arrays.copyOfRange(body, HEADER_LENGTH, length);
        LOG.debug("Received " + messageType + " " + code + " with " + payload.length + " bytes");
        // The ACK goes out before the frame is handled, so it does not wait for listeners or the
        // tunnel.
        readSender.sendAck();

        if (messageType == MessageType.RESPONSE) {
            deliver(new Response(code, payload, messageType));
        } else {
            // Every known type other than RESPONSE is served as a tunnel command.
            serveTunnel(code, payload, readSender);
        }
    }

    /**
     * A listener that throws (e.g. for a status it has no invoker for) is logged, and reading
     * goes on.
     */
    private void deliver(Response response) {
        // Listeners run on the reading thread, so a slow listener delays reading of the next
        // frame.
        for (ResponseListener listener : listeners) {
            try {
                listener.responseReceived(response);
            } catch (RuntimeException e) {
                LOG.error("Could not handle terminal status " + response.getStatusCode(), e);
            }
        }
    }

    /**
     * Carries out one command of the terminal's tunnel to the payment server and answers it with
     * the same code: one status byte (0 ok, 1 failed), or for RECEIVE the bytes received.
     */
    private void serveTunnel(int code, byte[] payload, TCPSender readSender) {
        byte[] answer;
        if (code == ManisonConstants.MANCMD_TCP_RECEIVE.getValue()) {
            // The payload holds the requested byte count, capped so the answer fits in LEN: a
            // request for 70000 bytes gets at most 65532.
            byte[] received = proxySocket.receiveData(Math.min(byteHelper.getIntFromBytes(payload), MAX_PAYLOAD));
            answer = received != null ? received : new byte[0];
        } else {
            answer = new byte[]{tunnelCommand(code, payload) ? TUNNEL_OK : TUNNEL_FAILED};
        }
        readSender.sendResponse(frame(ManisonConstants.MAN_PACKET_RSP_TCP, code, answer));
    }

    private boolean tunnelCommand(int code, byte[] payload) {
        try {
            if (code == ManisonConstants.MANCMD_TCP_CONNECT.getValue()) {
                return proxySocket.connect();
            } else if (code == ManisonConstants.MANCMD_TCP_DISCONNECT.getValue()) {
                proxySocket.disconnect();
                return true;
            } else if (code == ManisonConstants.MANCMD_TCP_SEND.getValue()) {
                // Blocks until the server has answered; the answer is then ready for RECEIVE.
                proxySocket.sendData(payload);
                return true;
            }
            LOG.warn("Tunnel command " + code + " is not supported");
            return false;
        } catch (RuntimeException e) {
            // ProxyException, or a SEND too short to hold its length header
            LOG.error("Tunnel command " + code + " failed", e);
            return false;
        }
    }

    private byte[] frame(ManisonConstants type, int code, byte[] payload) {
        // 1 for STX, 2 for LEN, 3 for TYPE and CODE, plus the payload. A 10-byte payload gives a
        // 16-byte frame with LEN 13.
        ByteBuffer frame = ByteBuffer.allocate(1 + 2 + HEADER_LENGTH + payload.length);
        frame.put((byte) STX);
        frame.putShort((short) (HEADER_LENGTH + payload.length));
        frame.put((byte) type.getValue());
        // Negative codes such as -1 are written as their two's complement, 0xFF 0xFF.
        frame.putShort((short) code);
        frame.put(payload);
        return frame.array();
    }
}
