/*
 * Tunnels length-prefixed SDI messages from the terminal to the host over the PcsChannel named
 * httpSdiServerChannel. sendData strips the two-byte length and Base64-encodes the body, then
 * writes it to the channel and commits with the merchant and terminal ids. It reads one Base64
 * line back and stores the decoded reply with a new two-byte length prefix. receiveData then hands
 * out that stored reply in chunks until it is used up, and both directions are logged as parsed
 * ISO messages.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.tcptunnel;

import com.google.common.io.BaseEncoding;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.servercommunication.PcsChannel;
import com.obvoza.pospay.client.servercommunication.sdi.SDIMessageFormatter;
import com.obvoza.pospay.client.telium.util.ByteHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(false)
public class SSLProxySocket implements ProxySocket {

    private static final Logger LOG = LoggerFactory.getLogger(SSLProxySocket.class);

    @Autowired
    @Qualifier("httpSdiServerChannel")
    private PcsChannel serverChannel;

    @Autowired
    private SDIMessageFormatter messageFormatter;

    @Autowired
    private DataStore dataStore;

    private Socket socket;

    private InputStream in;

    private ByteHelper byteHelper = new ByteHelper();
    private static final long SLEEP_INCREMENT_WHILE_WAITING = 10;

    /**
     * Holds the part of the last host reply not yet returned. Because it starts empty, receiveData
     * returns null until sendData has stored a reply.
     */
    private byte[] sdiResponse = new byte[0];

    public void setMessageFormatter(SDIMessageFormatter messageFormatter) {
        this.messageFormatter = messageFormatter;
    }

    public void setServerChannel(PcsChannel serverChannel) {
        this.serverChannel = serverChannel;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * No connection is kept here. connect and isConnected report true, while the channel work
     * happens inside sendData.
     */
    @Override
    public boolean connect() {
        return true;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    @SuppressWarnings({"squid:S1166", "squid:S108", "squid:S2583"})
    public void sendData(byte[] dataToSend) {

        try {

            LOG.info("Sending message to host");
            // The first two bytes give the body length. An array shorter than two bytes throws
            // ArrayIndexOutOfBoundsException here, which the IOException handler does not catch.
            byte[] lengthBytes = new byte[]{dataToSend[0], dataToSend[1]};
            int length = byteHelper.getIntFromBytes(lengthBytes);

            // Example: a five-byte array whose header decodes to 3 passes, since 3 + 2 = 5. Any
            // other header value throws ProxyException.
            if (dataToSend.length != (length + 2)) {
                LOG.error("Length header does not correspond with length. Says : " + length + " actual: " + (dataToSend.length - 2));
                throw new ProxyException("Error in sdi data length");
            }

            byte[] sdiRequestWithoutLength = new byte[dataToSend.length - 2];
            System.arraycopy(dataToSend, 2, sdiRequestWithoutLength, 0, sdiRequestWithoutLength.length);
            LOG.info(getMessageAsXml(sdiRequestWithoutLength));
            byte[] requestData = BaseEncoding.base64().encode(sdiRequestWithoutLength).getBytes();
            LOG.debug("SDI Base64: " + new String(Hex.encodeHex(requestData)).toUpperCase());

            // The channel is reset before writing and closed in the finally block, whether or not
            // the send succeeds.
            serverChannel.reset();
            OutputStream out = serverChannel.getOutputStream();
            out.write(requestData);

            // A failure to commit or to load the merchant becomes a ProxyException. That is not an
            // IOException, so it skips the outer catch and only passes through the finally block.
            try {
                Merchant merchant = dataStore.getMerchant();
                serverChannel.preCommit(merchant.getMerchantId(), merchant.getTerminalId());
            } catch (IOException e) {
                LOG.warn("Failed to connect", e);
                throw new ProxyException("Failed to connect", e);
            } catch (DataAccessException e) {
                LOG.warn("Error getting merchant from database", e);
                throw new ProxyException("Error getting merchant data", e);
            }

            serverChannel.postCommit();

            BufferedReader br = new BufferedReader(new InputStreamReader(serverChannel.getInputStream()));
            String readLine = br.readLine();
            // Blank lines are skipped until a non-empty line arrives; a stream that ends first
            // fails the send.
            while (readLine == null || readLine.trim().length() == 0) {
                if (readLine == null) {
                    throw new IOException("Host closed the connection without a response");
                }
                readLine = br.readLine();
            }

            // The reply gets a two-byte length header built from its decoded size, which matches
            // the format of the incoming request.
            byte[] sdiWithoutLength = fromBase64(readLine);
            byte[] sdiLength = byteHelper.getByteArray(sdiWithoutLength.length, 2);
            sdiResponse = new byte[sdiWithoutLength.length + 2];
            System.arraycopy(sdiLength, 0, sdiResponse, 0, 2);
            System.arraycopy(sdiWithoutLength, 0, sdiResponse, 2, sdiWithoutLength.length);

            LOG.info("Received response from host");
            LOG.info(getMessageAsXml(sdiWithoutLength));
        } catch (IOException e) {
            LOG.warn("HostCommunication failed", e);
            throw new ProxyException(e);
        } finally {
            try {
                if (serverChannel != null) {
                    serverChannel.close();
                }
            } catch (IOException ex) {
                LOG.warn("Failed to close socket", ex);
            }

        }
    }

    @Override
    public byte[] receiveData(final int maximumBytesToReceive) {

        LOG.debug("Wants " + maximumBytesToReceive + " bytes from SDI. Have: " + sdiResponse.length);
        // Returns null, not an empty array, when no reply is waiting.
        if (sdiResponse == null || sdiResponse.length == 0) {
            LOG.debug("No response available");
            return null;
        }

        LOG.debug("Current (rest) of SDI: " + new String(Hex.encodeHex(sdiResponse)).
                toUpperCase());

        // Example: with 10 bytes stored and a request for 4, the first 4 are returned and the
        // other 6 stay for the next call. A request for 20 returns all 10 and empties the buffer.
        byte[] returnBytes = new byte[Math.min(maximumBytesToReceive, sdiResponse.length)];
        System.arraycopy(sdiResponse, 0, returnBytes, 0, returnBytes.length);

        byte[] newSdiResponse = new byte[sdiResponse.length - returnBytes.length];
        if (newSdiResponse.length > 0) {
            System.arraycopy(sdiResponse, returnBytes.length, newSdiResponse, 0, newSdiResponse.length);
        }
        this.sdiResponse = newSdiResponse;
        LOG.info("Returning " + returnBytes.length + " bytes. " + sdiResponse.length + " bytes left of SDI message");

        return returnBytes;
    }

    @Override
    @SuppressWarnings("squid:S1166")
    public boolean waitForData(final int timeoutInMillis) {

        // Requires a socket that is set and still open. Otherwise ProxyException is thrown before
        // any waiting.
        if (socket == null) {
            LOG.debug("No socket to wait for data on");
            throw new ProxyException(
                    "Cannot wait for data to host without connection first");
        }

        if (socket.isClosed()) {
            LOG.debug("Conection is closed");
            throw new ProxyException(
                    "Cannot wait for data to host on a closed connection");
        }

        boolean dataAvailable = false;
        long timeWaitedMillis = 0;
        long start = System.currentTimeMillis();

        // The loop sleeps at most SLEEP_INCREMENT_WHILE_WAITING ms per turn, capped by the time
        // left, so a 25 ms timeout sleeps about 10, 10 and 5 ms. It sleeps once more even after
        // data shows up. A zero or negative timeout returns false without checking.
        try {
            // Wait timeoutInMillis for data, checking every SLEEP_INCREMENT_WHILE_WAITING if data has arrived
            while (!dataAvailable && (timeWaitedMillis < timeoutInMillis)) {

                dataAvailable = in.available() > 0;

                final long nextSleepAmount = Math.min(SLEEP_INCREMENT_WHILE_WAITING,
                        timeoutInMillis - timeWaitedMillis);
                Thread.sleep(nextSleepAmount);

                // Elapsed time is read from the clock rather than summed from sleeps, so sleeps
                // that run long still end the loop on time.
                timeWaitedMillis = System.currentTimeMillis() - start;

                LOG.trace("Waited for " + timeWaitedMillis
                        + " ms. Data available: " + dataAvailable);
            }
        } catch (InterruptedException ie) {
            // Interruption and I/O errors both surface as the unchecked ProxyException.
            LOG.debug("Thread interrupted while waiting for data on SSL socket.", ie);
            throw new ProxyException("Interrupted while waiting for data on SSL socket");
        } catch (IOException e) {
            LOG.debug("IOException while checking for available bytes on socket", e);
            throw new ProxyException("Unable to wait for data on SSL socket. Reason: "
                    + e.getMessage());
        }

        return dataAvailable;
    }

    private byte[] fromBase64(String base64String) {
        // The MIME decoder skips line separators and other characters outside the Base64 alphabet
        // instead of failing. Bad padding still throws IllegalArgumentException, which reaches the
        // caller of sendData.
        return Base64.getMimeDecoder().decode(base64String);

    }

    /**
     * Used only for logging. It parses the bytes with the SDI formatter and returns the ISOMsg
     * dump indented by two spaces, or a placeholder string when parsing fails, so an unparsable
     * message never stops the send.
     */
    private String getMessageAsXml(byte[] data) {
        try {
            ISOMsg message = messageFormatter.parse(data);
            OutputStream os = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(os);
            message.dump(ps, "  ");
            return os.toString();
        } catch (ISOException e) {
            LOG.warn("Could not parse bytes", e);
            return "<invalid isomsg>";
        }
    }

}
