/*
 * Starts the PIN-before-amount flow. start registers the open-PED response handler with the
 * delegating handler under id 0 and sends a properties request to the terminal, marking it as
 * sent. It then queues an OpenPEDAction and returns 0 without waiting for the action to run.
 * TeliumService.start checks the same TerminalPropertiesHandler before sending its own properties
 * request, and clears the sent status after its service finishes when pinBeforeAmount is on.
 */
package com.obvoza.pospay.client.telium.services;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.PospayService;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.core.utils.IConfigHelper;
import com.obvoza.pospay.client.telium.request.impl.TerminalPropertiesHandler;
import com.obvoza.pospay.client.telium.response.impl.DelegatingResponseHandler;
import com.obvoza.pospay.client.telium.response.impl.OpenPEDResponseHandler;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.OpenPEDAction;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenPEDService implements PospayService {

    private static final Logger LOG = LoggerFactory
            .getLogger(OpenPEDService.class);

    @Autowired
    private StateProcessingQueue stateProcessingQueue;

    @Autowired
    private IConfigHelper configHelper;
    @Autowired
    protected MyntTerminal terminal;
    @Autowired
    protected DelegatingResponseHandler delegatingResponseHandler;

    @Autowired
    protected OpenPEDResponseHandler openPEDResponseHandler;

    @Autowired
    TerminalPropertiesHandler terminalPropertiesHandler;



    public Object start(PosPayRequest posPayRequest) throws TransactionException {

        // The handler is registered before any request goes out, so it is already in place when
        // the terminal starts answering.
        delegatingResponseHandler.register(0L, openPEDResponseHandler);
        sendGetPropertiesRequestToTerminal();
        LOG.debug("pinBeforeAmount=true, start OpenPEDService");
        // The action is only queued here; start returns 0 at once and does not wait for the PED to
        // open.
        stateProcessingQueue.putProcessQueueAction(new OpenPEDAction());
        return 0;
    }

    @Override
    public void stop() throws Exception {

    }

    @Override
    public void reset() {
        LOG.debug("OpenPEDService:reset()");
        // Unlike TeliumService.reset, this leaves the properties-sent status on the handler
        // untouched.
        terminal.resetTerminalCommunication();
    }

    private void sendGetPropertiesRequestToTerminal() throws TransactionFailedException {
        LOG.debug("Sending get properties request to terminal");
        terminalPropertiesHandler.sendPropertiesRequest();
        // The status is set only after sendPropertiesRequest returns; if that throws
        // TransactionFailedException, the status stays as it was and start fails before queueing
        // the action.
        terminalPropertiesHandler.setPropertiesRequestSentStatus(true);

    }

}
