/*
 * Pings the server through the ping helper, then asks the terminal for its own server ping by
 * putting a PingRequestAction on the state processing queue. The ping type and acquirer id come
 * from fields that default to 2 and 0 and can be changed with the setters; each execute reads them
 * afresh. Cancellation is checked before and after the server ping, so a request cancelled during
 * that ping never reaches the terminal.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.PingService;
import com.obvoza.pospay.client.core.exceptions.CancelledRequestException;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.PingRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;
import com.obvoza.pospay.client.telium.stateprocessing.queue.PingRequestAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeliumPingService extends TeliumService implements PingService {
    private static final Logger LOG = LoggerFactory.getLogger(TeliumPingService.class);

    @Autowired
    private PPPPingHelper pppPingHelper;

    private int pingType = 2;

    private int acquirerId = 0;

    public void setPingType(int pingType) {
        this.pingType = pingType;
    }

    public void setAcquirerId(int acquirerId) {
        this.acquirerId = acquirerId;
    }

    @Override
    protected void execute(PosPayRequest request) throws TransactionException {
        if (cancelController.isCancelled()) {
            throw new CancelledRequestException("Ping cancelled");
        }

        PingRequest pingRequest = new PingRequest(this.pingType, this.acquirerId, 4000);
        pppPingHelper.ping(pingRequest, request.getMerchantId());

        if (cancelController.isCancelled()) {
            throw new CancelledRequestException("Ping cancelled");
        }

        eventDispatcher.fireEvent(119, "Ping PosPay Server SDI");

        LOG.info("Sending Ping Server Request to terminal");

        // Terminal communication is reset before the action is queued, so the terminal ping starts
        // from a freshly reset communication state.
        terminal.resetTerminalCommunication();
        stateProcessingQueue.putProcessQueueAction(new PingRequestAction());
    }
}
