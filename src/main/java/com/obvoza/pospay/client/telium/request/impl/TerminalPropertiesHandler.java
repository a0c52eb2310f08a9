package com.obvoza.pospay.client.telium.request.impl;

import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.telium.request.GetPropertiesRequest;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton, so the flags are shared by every caller of this handler.
 */
@Component
public class TerminalPropertiesHandler
{
    @Autowired
    protected MyntTerminal terminal;

    /**
     * The lock used for waiting until the properties response is received.
     */
    protected final Object waitForPropertiesResponseLock = new Object();

    private boolean propertiesRequestIsSent;
    private boolean responseReceived;

    private static final Logger LOG = LoggerFactory.getLogger(TerminalPropertiesHandler.class);

    /** Releases the request waiting for the properties response. */
    public void notifyResponseLock()
    {
        synchronized (waitForPropertiesResponseLock)
        {
            responseReceived = true;
            waitForPropertiesResponseLock.notifyAll();
        }
    }

    public void sendPropertiesRequest() throws TransactionFailedException
    {
        LOG.debug("Requesting terminal properties");
        // The flag is cleared before the request is sent, so a quick response is not lost.
        responseReceived = false;
        terminal.sendRequest(new GetPropertiesRequest());
        synchronized (waitForPropertiesResponseLock)
        {
            try
            {
                // Waits at most 5000 ms in all; a timeout leaves the flag false and fails the
                // request.
                long end = System.currentTimeMillis() + 5000;
                for (long left = 5000; !responseReceived && left > 0; left = end - System.currentTimeMillis())
                {
                    waitForPropertiesResponseLock.wait(left);
                }
                if (!responseReceived)
                {
                    throw new TransactionFailedException(
                            "no response received from terminal");
                }
            }
            catch (InterruptedException e)
            {
                LOG.error("Lock interrupted", e.getMessage());
                Thread.currentThread().interrupt();
                throw new TransactionFailedException("no response received from terminal", e);
            }
        }
    }

    public void setPropertiesRequestSentStatus(boolean propertiesRequestIsSent)
    {
        this.propertiesRequestIsSent = propertiesRequestIsSent;
    }

    public boolean isPropertiesSent()
    {
        return propertiesRequestIsSent;
    }

}
