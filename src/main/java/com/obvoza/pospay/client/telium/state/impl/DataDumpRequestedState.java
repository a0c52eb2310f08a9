package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.core.TerminalCancelHandler;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.datadump.TerminalDataDumpWriter;
import com.obvoza.pospay.client.telium.request.OutgoingRequest;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.DataDumpResponse;
import com.obvoza.pospay.client.telium.response.PropertiesResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.response.TerminalFileResponse;
import com.obvoza.pospay.client.telium.state.StateTransition;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.PropertiesReceivedAction;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the output of a data dump or a properties request into the file ReadyState opened for
 * it. The file is closed and the flow returns to ready when all the output has been written, or
 * when the terminal ends the request otherwise.
 */
public class DataDumpRequestedState extends NullState {

    private static final Logger LOG = LoggerFactory.getLogger(DataDumpRequestedState.class);

    /**
     * Status codes the terminal uses to accept or refuse a command; any other value is rejected.
     */
    private static final long OK = -1;
    private static final long NOK = -2;

    private StateFactory stateFactory;
    private MyntTerminal terminal;
    private TerminalDataDumpWriter terminalDataDumpWriter;
    private StateProcessingQueue stateProcessingQueue;
    private EventDispatcher eventDispatcher;
    private TerminalCancelHandler terminalCancelHandler;

    /**
     * Set when a cancel was sent, so a refusal is read as the answer to it and not as a failed
     * dump.
     */
    private boolean cancelSent = false;

    public DataDumpRequestedState(StateFactory stateFactory, MyntTerminal terminal,
                                  TerminalDataDumpWriter terminalDataDumpWriter,
                                  StateProcessingQueue stateProcessingQueue, EventDispatcher eventDispatcher,
                                  TerminalCancelHandler terminalCancelHandler) {
        this.stateFactory = stateFactory;
        this.terminal = terminal;
        this.terminalDataDumpWriter = terminalDataDumpWriter;
        this.stateProcessingQueue = stateProcessingQueue;
        this.eventDispatcher = eventDispatcher;
        this.terminalCancelHandler = terminalCancelHandler;
        setState(RequestService.State.DATA_DUMP_REQUESTED);
    }

    /**
     * The terminal sends the dump in pieces; the last one says no more data follows.
     */
    @Override
    public void dataDumpReceived(TerminalFileResponse terminalFileResponse, StateTransition stateTransition) {
        // Written before the flag is checked, so the last piece reaches the file before the file
        // is closed.
        write(terminalFileResponse);
        if (!terminalFileResponse.isMoreDataAvailable()) {
            closeFile();
            stateTransition.changeStateTo(stateFactory.createReadyState());
        }
    }

    /**
     * The output of startGetProperties. Once ready, the properties are queued again so that
     * ReadyState also records them (online flag, cancel format, additional data version).
     */
    @Override
    public void propertiesReceived(PropertiesResponse propertiesResponse, StateTransition stateTransition) {
        // One properties response completes the request, so the file is closed right after it is
        // written.
        write(propertiesResponse);
        closeFile();
        // Ready is set before the properties are queued again, so ReadyState handles the queued
        // action.
        stateTransition.changeStateTo(stateFactory.createReadyState());
        stateProcessingQueue.putProcessQueueAction(new PropertiesReceivedAction(propertiesResponse));
    }

    /**
     * A plain status ends the request: OK after a dump or an accepted cancel, NOK when the dump
     * failed, unless it refuses a cancel, which lets the dump go on.
     */
    @Override
    public void handleResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        long responseCode = response.getResponse().getStatusCode();
        // Checked first: while a cancel is open, NOK answers the cancel. The dump then goes on
        // with the file still open.
        if (responseCode == NOK && cancelSent) {
            cancelSent = false;
            eventDispatcher.fireEvent(23);
        } else if (responseCode == OK || responseCode == NOK) {
            if (responseCode == NOK) {
                LOG.error("Terminal could not deliver the data dump");
                // 3021 is the same event fired when writing the dump file fails.
                eventDispatcher.fireEvent(3021);
            }
            // The file is closed on OK and NOK alike.
            closeFile();
            stateTransition.changeStateTo(stateFactory.createReadyState());
        } else {
            throw new IllegalArgumentException("Unknown response code received for data dump. Response code: " + responseCode);
        }
    }

    @Override
    public void handleCompleteResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        LOG.info("Terminal ended the data dump with a complete response");
        closeFile();
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    @Override
    public void handleCancelResponse(CompleteResponse response, ResponseHandler responseHandler, StateTransition stateTransition) {
        // Cleared on either outcome, so a later NOK counts as a failed dump again.
        cancelSent = false;
        if (response.isCancelApproved()) {
            closeFile();
            stateTransition.changeStateTo(stateFactory.createReadyState());
        } else {
            // Rejected: the file stays open and the dump continues in this state.
            eventDispatcher.fireEvent(23);
        }
    }

    /**
     * The state stays until the terminal answers the cancel.
     */
    @Override
    public void cancel(OutgoingRequest request, EventDispatcher eventDispatcher, StateTransition stateTransition) {
        // Set before sending, so the answer to the cancel is never handled without the flag.
        cancelSent = true;
        terminal.sendRequest(request);
    }

    @Override
    public void cancelAndEndService(StateTransition stateTransition, IOException ioException) {
        terminalCancelHandler.reset();
        eventDispatcher.fireEvent(1561);
        // The file is closed here too, as on every other path back to ready.
        closeFile();
        stateTransition.changeStateTo(stateFactory.createReadyState());
    }

    /**
     * A failed write fires 3021 but does not end the request. Later pieces are still written, and
     * the last piece still closes the file.
     */
    private void write(DataDumpResponse dataDumpResponse) {
        try {
            terminalDataDumpWriter.write(dataDumpResponse);
        } catch (IOException e) {
            LOG.error("Error writing data dump file", e);
            eventDispatcher.fireEvent(3021);
        }
    }

    /**
     * Close errors are only logged, so the state change that follows always happens.
     */
    private void closeFile() {
        try {
            terminalDataDumpWriter.close();
        } catch (IOException e) {
            LOG.error("Error closing data dump file", e);
        }
    }
}
