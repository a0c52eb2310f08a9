package com.obvoza.pospay.client.servercommunication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * HTTP channel to the payment server: one POST to {@code server.url} per exchange. The caller
 * writes the Base64 SDI request to {@link #getOutputStream()}, {@link #preCommit} sends it with
 * the merchant and terminal id as request headers, {@link #postCommit()} waits for the answer and
 * {@link #getInputStream()} gives the reply body, one Base64 line.
 * <p>
 * A channel holds the state of one exchange, so every user gets its own instance (prototype
 * scope): the terminal's tunnel and the client's own server calls never share one.
 */
@Component("httpSdiServerChannel")
@Scope("prototype")
public class PcsChannel {

    private static final Logger LOG = LoggerFactory.getLogger(PcsChannel.class);

    static final String MERCHANT_ID_HEADER = "X-Merchant-Id";
    static final String TERMINAL_ID_HEADER = "X-Terminal-Id";

    @Value("${server.url}")
    private String serverUrl;

    /**
     * The whole body is buffered so its exact length is known before connecting, as fixed-length
     * streaming needs.
     */
    private ByteArrayOutputStream requestBody = new ByteArrayOutputStream();

    private HttpURLConnection connection;

    /** Read timeout of the next exchanges in milliseconds; 0 waits for ever. */
    private int timeout;

    /**
     * Drops what is left of the previous exchange and starts an empty request.
     */
    public void reset() {
        // The old connection is closed before the new buffer starts, so a reply left from the
        // previous exchange cannot be read as this one's.
        disconnect();
        requestBody = new ByteArrayOutputStream();
    }

    /**
     * Where the caller writes the request body; nothing is sent before {@link #preCommit}.
     */
    public OutputStream getOutputStream() {
        return requestBody;
    }

    /**
     * Sets how long the following exchanges wait for the server's answer (0 waits for ever).
     */
    public void setTimeout(int timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    /**
     * Connects to the server and sends the request written so far, naming the merchant and the
     * terminal it comes from.
     */
    public void preCommit(int merchantId, int terminalId) throws IOException {
        LOG.debug("Posting {} bytes to {} for merchant {}, terminal {}", requestBody.size(), serverUrl,
                merchantId, terminalId);
        // Each call opens a new connection and posts the whole buffer written since the last
        // reset.
        connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        // One timeout covers both connecting and reading. With 0, HttpURLConnection sets no limit
        // on either.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain; charset=US-ASCII");
        connection.setRequestProperty(MERCHANT_ID_HEADER, String.valueOf(merchantId));
        connection.setRequestProperty(TERMINAL_ID_HEADER, String.valueOf(terminalId));
        // The body is sent with its exact length instead of chunked. HttpURLConnection throws if
        // more or fewer bytes are written.
        connection.setFixedLengthStreamingMode(requestBody.size());
        // Closing the stream completes the request body. The answer is read only in postCommit.
        try (OutputStream out = connection.getOutputStream()) {
            requestBody.writeTo(out);
        }
    }

    /**
     * Waits for the server's answer; anything but HTTP 200 fails the exchange.
     */
    public void postCommit() throws IOException {
        // This blocks until the status line arrives or the read timeout ends, and needs preCommit
        // to have run first.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Payment server answered HTTP " + status + " " + connection.getResponseMessage());
        }
    }

    /**
     * The reply body: one line of Base64.
     */
    public InputStream getInputStream() throws IOException {
        // This is valid only after postCommit succeeded. The stream belongs to the current
        // connection and ends with reset or close.
        return connection.getInputStream();
    }

    public void close() throws IOException {
        disconnect();
    }

    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
