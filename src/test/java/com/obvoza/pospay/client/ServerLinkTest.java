/*
 * Tests the SDI formatter on its own, then both server paths from one session built without a
 * terminal. ServerAccess ping and the SSLProxySocket tunnel come from the session's application
 * context. Both are used while the server StandIn runs, again after it is closed, and finally
 * against an HTTP server on the same port that answers with no body.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.PingRequest;
import com.obvoza.pospay.client.servercommunication.ServerAccess;
import com.obvoza.pospay.client.servercommunication.sdi.SDIMessageFormatter;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.tcptunnel.ProxyException;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.tcptunnel.SSLProxySocket;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's two ways to the payment server: its own ServerAccess and the terminal's tunnel
 * (SSLProxySocket), both on the SDI formatter.
 */
class ServerLinkTest {

    @TempDir
    Path dataDir;

    /**
     * Shared by both tests to build and read SDI bytes.
     */
    private final SDIMessageFormatter formatter = new SDIMessageFormatter();

    @Test
    void sdiMessagesRoundTripAndBadOnesAreRefused() throws Exception {
        ISOMsg message = new ISOMsg();
        message.setMTI("0210");
        // The fields span many types, including a P48 value of over 200 characters, and each must
        // come back unchanged.
        String[][] fields = {{"2", "4111111111111111"}, {"3", "000000"}, {"4", "000000010000"}, {"11", "000017"},
                {"12", "101112"}, {"13", "1231"}, {"14", "2912"}, {"37", "100100010001"}, {"38", "017919"},
                {"39", "00"}, {"41", "00001001"}, {"42", "000000010203040"}, {"44", "0106PA00120408APPROVED"},
                {"48", "0105012000000000001" + "x".repeat(200)}, {"49", "578"}, {"54", "000000000500"}};
        for (String[] field : fields) {
            message.set(Integer.parseInt(field[0]), field[1]);
        }
        ISOMsg read = formatter.parse(formatter.format(message));
        assertEquals("0210", read.getMTI());
        for (String[] field : fields) {
            assertEquals(field[1], read.getString(Integer.parseInt(field[0])), "field " + field[0]);
        }

        byte[] data = formatter.format(message);
        // Dropping the last three bytes, or sending a bare four-byte MTI, must fail to parse.
        assertThrows(ISOException.class, () -> formatter.parse(Arrays.copyOf(data, data.length - 3)));
        assertThrows(ISOException.class, () -> formatter.parse("0999".getBytes()));
        // With field 5 set the message no longer formats, where the same message without it did.
        message.set(5, "1");
        assertThrows(ISOException.class, () -> formatter.format(message));
    }

    @Test
    void pingAndTunnelReachTheServerAndFailWithoutIt() throws Exception {
        // Kept out of try-with-resources because it is closed mid-test; the outer finally closes
        // it again.
        StandIn server = StandIn.server("--pending", "2");
        // A null terminal is passed, since only the server paths are used here.
        try (ClientSession client = new ClientSession(dataDir, null, server)) {
            ServerAccess serverAccess = client.context().getBean(ServerAccess.class);
            PingRequest ping = new PingRequest(0, 0, 4000);
            // The first ping returns the pending request and stores it in DataStore, and the
            // second ping returns none.
            assertEquals(1, serverAccess.ping(ping, 0).getPendingRequest().getType());
            assertEquals(1, client.context().getBean(DataStore.class).getPendingRequests()[0].getType());
            assertNull(serverAccess.ping(ping, 0).getPendingRequest());

            SSLProxySocket tunnel = client.context().getBean(SSLProxySocket.class);
            ISOMsg request = new ISOMsg();
            request.setMTI("0800");
            request.set(11, "000005");
            byte[] sdi = formatter.format(request);
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            // A tunnel frame carries a two-byte big-endian length ahead of the SDI bytes.
            framed.write(new byte[]{(byte) (sdi.length >> 8), (byte) sdi.length});
            framed.write(sdi);
            tunnel.sendData(framed.toByteArray());
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] piece;
            // Calls receiveData(7) until it returns null. The 4096 cap ends the loop if no null
            // comes, and the next assertion then fails.
            while ((piece = tunnel.receiveData(7)) != null && received.size() < 4096) {
                received.write(piece);
            }
            assertNull(piece);
            byte[] reply = received.toByteArray();
            // The reply uses the same framing, so its prefix must equal its length minus the two
            // prefix bytes.
            assertEquals(reply.length - 2, (reply[0] & 0xFF) << 8 | reply[1] & 0xFF);
            ISOMsg answer = formatter.parse(Arrays.copyOfRange(reply, 2, reply.length));
            // The answer is the 0810 reply, echoes field 11 and carries 00 in field 39.
            assertEquals("0810", answer.getMTI());
            assertEquals("000005", answer.getString(11));
            assertEquals("00", answer.getString(39));

            byte[] wrongLength = framed.toByteArray();
            // Raising the low length byte makes the prefix one more than the payload, which
            // sendData refuses.
            wrongLength[1]++;
            assertThrows(ProxyException.class, () -> tunnel.sendData(wrongLength));

            // With the server closed, ping fails with TransactionFailedException and the tunnel
            // with ProxyException.
            server.close();
            assertThrows(TransactionFailedException.class, () -> serverAccess.ping(ping, 0));
            assertThrows(ProxyException.class, () -> tunnel.sendData(framed.toByteArray()));

            // A server that ends its answer without a line fails the send too.
            HttpServer silent = HttpServer.create(new InetSocketAddress("localhost", server.port), 0);
            silent.createContext("/", exchange -> {
                // A length of -1 sends the 200 status with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            silent.start();
            try {
                // The timeout fails the test if sendData hangs instead of throwing.
                assertTimeoutPreemptively(Duration.ofSeconds(10),
                        () -> assertThrows(ProxyException.class, () -> tunnel.sendData(framed.toByteArray())));
            } finally {
                silent.stop(0);
            }
        } finally {
            // Closed again here in case an assertion failed before the first close.
            server.close();
        }
    }
}
