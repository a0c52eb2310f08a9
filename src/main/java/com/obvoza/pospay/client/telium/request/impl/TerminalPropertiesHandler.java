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
        terminal.sendRequest(new GetPropertiesRequest());
        // The flag is cleared only after the request is sent, outside the lock, so a response
        // arriving in between is lost and the wait then times out.
        responseReceived = false;
        synchronized (waitForPropertiesResponseLock)
        {
            try
            {
                // Waits at most 5000 ms; a spurious wakeup or timeout leaves the flag false and
                // fails the request.
                waitForPropertiesResponseLock.wait(5000);
                if (!responseReceived)
                {
                    throw new TransactionFailedException(
                            "no response received from terminal");
                }
            }
            catch (InterruptedException e)
            {
                // Interruption is logged and the method returns normally, without throwing and
                // without restoring the interrupt status.
                LOG.error("Lock interrupted", e.getMessage());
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
