/*
 * Maps an event message from the terminal to a PosPay event number, fires it through the event
 * dispatcher and queues follow-up state actions. The strictTLVEncoding property decides whether
 * the event is decoded as strict TLV through EventRequest or through TerminalEvent. A static flag
 * remembers whether the last event was number 7, which holds back the ReadyToStartPinBypassDialog
 * action for a following event 3. Any failure while decoding or dispatching queues a Cancel action
 * instead.
 */
package com.obvoza.pospay.client.telium.terminal.terminalCommunication.response.impl;

import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.response.Response;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.telium.stateprocessing.queue.ClosePinBypassDialog;
import com.obvoza.pospay.client.telium.stateprocessing.queue.ReadyToStartPinBypassDialog;
import com.obvoza.pospay.client.telium.stateprocessing.queue.TerminalRestartedAction;
import com.obvoza.pospay.client.telium.terminal.event.TerminalEvent;
import com.obvoza.pospay.client.telium.terminal.event.TerminalEventMapper;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.ResponseInvoker;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.request.EventRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EventInvoker implements ResponseInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(EventInvoker.class);

    private TerminalEventMapper terminalEventMapper = new TerminalEventMapper();
    private static final int UNKNOWN_COMMAND = -1;

    @Autowired
    private EventDispatcher eventDispatcher;

    @Autowired
    private StateProcessingQueue stateProcessingQueue;

    @Autowired
    private DataStore dataStore;

    @Value("${strictTLVEncoding}")
    private boolean strictTLVEncoding;
    /**
     * Static, so it is shared by every instance and carries over between execute calls. Only event
     * 7 sets it, and every other event leaves it false.
     */
    private static boolean previousEventWasWrongPin = false;

    @Override
    public void execute(Response response) {

        try {
            int posPayEventID = 0;
            EventRequest eventRequest = null;
            if (strictTLVEncoding) {
                eventRequest = new EventRequest(response.getData());
                posPayEventID = terminalEventMapper.getPosPayEventID(eventRequest.getEventId());
            } else {
                posPayEventID = getPosPayEventID(response);
            }

            // An event mapped to UNKNOWN_COMMAND (-1) fires event 1510 and queues a
            // TerminalRestartedAction. The second chain below then clears
            // previousEventWasWrongPin.
            if (posPayEventID == UNKNOWN_COMMAND) {
                eventDispatcher.fireEvent(1510);
                stateProcessingQueue.putProcessQueueAction(new TerminalRestartedAction());
            } else if ((strictTLVEncoding) && (posPayEventID == 999)) {
                eventDispatcher.fireEvent(eventRequest.getEventId(), eventRequest.getEventText());
            } else if (eventIsDispatchable(posPayEventID)) {
                eventDispatcher.fireEvent(posPayEventID);
            }

            // This chain runs whatever was dispatched above. For the sequence 7, 3: the 7 sets the
            // flag, then the 3 skips the dialog and lands in the final else, which clears the
            // flag, so a second 3 would queue the dialog.
            if (posPayEventID == 27) {
                stateProcessingQueue.putProcessQueueAction(new ClosePinBypassDialog());
                previousEventWasWrongPin = false;
            } else if ((posPayEventID == 3) && (!previousEventWasWrongPin)) {
                stateProcessingQueue.putProcessQueueAction(new ReadyToStartPinBypassDialog());
            } else if (posPayEventID == 7) {
                previousEventWasWrongPin = true;
            } else {
                previousEventWasWrongPin = false;
            }
        } catch (Exception e) {
            LOG.error("Could not parse TLV data", e);
            stateProcessingQueue.putProcessQueueAction(new Cancel());
        }
    }

    private int getPosPayEventID(Response response) {
        TerminalEvent terminalEvent = new TerminalEvent(response.getData());
        LOG.info("Received event, " + terminalEvent.getEventCode() + ":" + terminalEvent.getEventText());
        return terminalEventMapper.getPosPayEventID(terminalEvent.getEventCode());
    }

    /**
     * True for ids up to 999 and for 2000 through 2999. For example, 1510 or 3000 is not fired by
     * the caller.
     */
    private boolean eventIsDispatchable(int posPayEventID) {
        return (posPayEventID <= 999) || ((posPayEventID >= 2000) && (posPayEventID <= 2999));
    }

    @SuppressWarnings("squid:S2583")
    private boolean isPurchase() {

        Transaction transaction = null;
        try {
            transaction = dataStore.getTransactionInScope("myntsdi");
        } catch (DataAccessException e) {
            LOG.warn("Unable to get transaction from database");
        }

        if (transaction != null) {
            return transaction.getRequest().getServiceName().equalsIgnoreCase("Purchase");
        }

        return false;
    }
}
