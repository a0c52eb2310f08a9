/*
 * Plays the terminal's side of the link on a server socket the client connects to, so every frame
 * can be checked byte by byte. A frame is 0x02, a two-byte length, then a body of type byte,
 * two-byte code and payload. A received frame is answered with 0x06, a refused one with 0x15.
 * connect resets the client's link and triggers a send, which makes the client dial in; send,
 * frame and tunnel then drive that socket, while the payment server process answers the tunnelled
 * requests. in, out and link are set only by connect, so each test calls it first.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvoza.pospay.client.servercommunication.sdi.SDIMessageFormatter;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.request.RefundRequest;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.PingRequestAction;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.TerminalRequestResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.jpos.iso.ISOMsg;
import org.jpos.tlv.TLVList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's link to the terminal, with the test playing the terminal on the socket the client
 * connects to, and the payment server stand-in behind the tunnel.
 */
class TerminalLinkTest {

    @TempDir
    static Path dataDir;
    static ServerSocket terminalPort;
    static StandIn server;
    static ClientSession client;
    static MyntTerminal terminal;

    DataInputStream in;
    DataOutputStream out;
    Socket link;

    @BeforeAll
    static void start() throws IOException {
        terminalPort = new ServerSocket(0);
        // accept gives up after 10 s instead of hanging when the client never connects.
        terminalPort.setSoTimeout(10_000);
        server = StandIn.server();
        client = new ClientSession(dataDir, null, server, Map.of("terminal.port", "" + terminalPort.getLocalPort()));
        terminal = client.context().getBean(MyntTerminal.class);
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.close();
        terminalPort.close();
    }

    @Test
    void framesGoOutAndComeInAckedAndAMalformedOneIsRefused() throws IOException {
        RefundRequest refund = new RefundRequest(7L, "000000000042", 2500, null);
        connect(() -> terminal.sendRequest(refund));
        // The refund goes out as type 6, code 222, with its TLV pack as the payload.
        assertFrame(6, 222, refund.getTLVPack());

        // Terminal event code 11 arrives as type 7, code 2002; the client acknowledges it and
        // reports EVENT 1.
        send(7, 2002, event(11));
        assertEquals(0x06, in.read());
        client.await("EVENT 1 Insert or swipe the card");

        // A complete frame of length 3 with body type 0x63 is refused with 0x15.
        out.write(new byte[]{2, 0, 3, 0x63, 0, 0});
        assertEquals(0x15, in.read());
        // A declared length of 1 is too short to hold a type and code, so it is refused as well.
        out.write(new byte[]{2, 0, 1, 7});
        assertEquals(0x15, in.read());

        // No invoker for 4242: the listener throws, and the next frame is still read.
        send(7, 4242, new byte[0]);
        // The frame is acknowledged even though handling it fails.
        assertEquals(0x06, in.read());
        send(7, 2002, event(16));
        assertEquals(0x06, in.read());
        client.await("EVENT 11 Remove the card");

        terminal.sendResponse(new TerminalRequestResponse("123456".getBytes()));
        // The client's own response goes out as type 6, code 2054.
        assertFrame(6, 2054, "123456".getBytes());
    }

    @Test
    void tunnelCommandsAreCarriedToTheServerAndAnswered() throws Exception {
        // The first frame is read and acknowledged before tunnelling starts.
        connect(() -> terminal.sendResponse(new TerminalRequestResponse(new byte[0])));
        assertFrame(6, 2054, new byte[0]);

        // Each tunnel command is sent as type 8 and answered as type 9 with the same code.
        tunnel(224, new byte[0], new byte[]{0});
        ISOMsg ping = new ISOMsg();
        ping.setMTI("0800");
        ping.set(11, "000001");
        ping.set(41, "1020304");
        ping.set(42, "10203040");
        byte[] sdi = new SDIMessageFormatter().format(ping);
        // The payload is the message length as a big-endian short, followed by the formatted
        // message.
        tunnel(226, ByteBuffer.allocate(2 + sdi.length).putShort((short) sdi.length).put(sdi).array(), new byte[]{0});
        // The answer comes back in pieces of at most the size asked for, then nothing is left.
        send(8, 227, new byte[]{0, 10});
        assertEquals(0x06, in.read());
        byte[] head = frame(9, 227);
        assertEquals(10, head.length);
        send(8, 227, new byte[]{4, 0});
        assertEquals(0x06, in.read());
        byte[] rest = frame(9, 227);
        assertEquals(head.length + rest.length - 2, ByteBuffer.wrap(head).getShort());
        // With nothing left, a further read answers with an empty payload.
        tunnel(227, new byte[]{4, 0}, new byte[0]);
        // Skips the 2-byte length in head and joins the message bytes back together.
        ISOMsg reply = new SDIMessageFormatter().parse(ByteBuffer.allocate(8 + rest.length).put(head, 2, 8).put(rest).array());
        assertEquals("0810", reply.getMTI());
        assertEquals("00", reply.getString(39));

        // A declared length of 5 with only one message byte is answered {1}.
        tunnel(226, new byte[]{0, 5, 1}, new byte[]{1});
        tunnel(225, new byte[0], new byte[]{0});
    }

    @Test
    void aLinkLostDuringAnExchangeEndsIt() throws IOException {
        StateProcessingQueue queue = client.context().getBean(StateProcessingQueue.class);
        connect(() -> queue.putProcessQueueAction(new PingRequestAction()));
        // The ping from the client's own queue goes out as type 6, code 2056; closing the link
        // mid-exchange makes the client fire 1561.
        assertFrame(6, 2056, new byte[0]);
        link.close();
        client.await("EVENT 1561");
    }

    private void connect(Runnable firstSend) throws IOException {
        // After the reset, the next send makes the client connect again, and accept picks up that
        // new connection.
        terminal.resetTerminalCommunication();
        firstSend.run();
        link = terminalPort.accept();
        // Reads in the helpers fail after 10 s rather than blocking forever.
        link.setSoTimeout(10_000);
        in = new DataInputStream(link.getInputStream());
        out = new DataOutputStream(link.getOutputStream());
    }

    private void tunnel(int code, byte[] payload, byte[] answer) throws IOException {
        send(8, code, payload);
        assertEquals(0x06, in.read());
        assertArrayEquals(answer, frame(9, code));
    }

    private void send(int type, int code, byte[] payload) throws IOException {
        out.write(2);
        // The length covers the type byte and the two-byte code plus the payload, so an empty
        // payload gives 3.
        out.writeShort(3 + payload.length);
        out.write(type);
        out.writeShort(code);
        out.write(payload);
    }

    /**
     * Reads a frame of the client, acknowledges it and returns its payload.
     */
    private byte[] frame(int type, int code) throws IOException {
        assertEquals(2, in.read());
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        assertEquals(type, body[0]);
        // The code is read as a signed short, which matches for every code used here because all
        // are below 32768.
        assertEquals(code, ByteBuffer.wrap(body, 1, 2).getShort());
        // Acknowledges the frame; the client expects this before it goes on.
        out.write(0x06);
        return Arrays.copyOfRange(body, 3, body.length);
    }

    private void assertFrame(int type, int code, byte[] payload) throws IOException {
        assertArrayEquals(payload, frame(type, code));
    }

    private static byte[] event(int terminalCode) {
        TLVList tlv = new TLVList();
        tlv.append(TLVTag.EVENT_ID.getId(), ByteBuffer.allocate(4).putInt(terminalCode).array());
        return tlv.pack();
    }
}
