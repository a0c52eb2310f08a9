package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.PendingRequestService;
import com.obvoza.pospay.client.core.ServiceController;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.PendingRequestHelper;
import com.obvoza.pospay.client.data.model.PendingRequest;
import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.request.TMSConnectionRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;
import com.obvoza.pospay.client.telium.state.StateObserver;
import com.obvoza.pospay.client.telium.state.StateObserverListener;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.StartDataDumpAction;
import com.obvoza.pospay.client.telium.stateprocessing.queue.StartTMSConnectionAction;
import com.pos.pospayinterface.CorePosPayClientProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs the oldest stored pending request against the terminal, under its own timeout, and picks
 * the handling from that request's type.
 */
@Component
public class TeliumPendingRequestService extends TeliumService {
	private static final Logger LOG = LoggerFactory.getLogger(TeliumPendingRequestService.class);

	private static int SERVER_TYPE_LOG = 2;

	/**
	 * Set to false before each data dump and to true only when the terminal reports a ready state,
	 * so a wake-up without it counts as a timeout.
	 */
	private boolean fileDumpDone;

	@Autowired
	private ServiceController serviceController;

	@Autowired
	private StateObserver<StateObserverListener> stateObserver;

	@Autowired
	private PendingRequestHelper pendingRequestHelper;

	@Autowired
	@Qualifier("stateProcessingQueue")
	private StateProcessingQueue stateProcessingQueue;

	/**
	 * Replaces the base timeout for the whole of execute, including each wait for a data dump.
	 */
	@Value("${pendingRequest.timeout}")
	private int pendingRequestTimeout;

	@Value("${terminaldump.enabled}")
	private boolean terminaldumpEnabled;

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		LOG.debug("TeliumPendingRequestService has started");

		/*
		 * Temporarily use the pending request timeout while the pending request is processed; the previous timeout is
		 * restored afterwards.
		 */
		int currentTimeout = timeout;

		try {
			setTimeout(pendingRequestTimeout);

			// Cleared before any lookup so that a new pending request run can be scheduled even if
			// this run returns early or fails.
			serviceController.setPendingRequestServiceScheduled(false);
			LOG.debug("Resetting serviceController.pendingRequestServiceScheduled");

			// There is special handling of type LOG
			int pendingRequestType = getPendingRequestType();
			// -1 means either an empty store or a failed read; both end the run as complete.
			if (pendingRequestType == -1) {
				// No pending requests in database
				LOG.info("There is no pending requests stored in database");
				// Marked complete here because no terminal action was queued, so no state
				// notification will arrive to complete it.
				isComplete = true;
				return;
			}
			if (pendingRequestType == 1) {
				handlePendingRequestOfTypeLOG();
			}
			else if (pendingRequestType == 5) {
				handlePendingRequest(request);
				// Only type 5 is marked complete at once; other types are left for a terminal
				// notification to complete.
				isComplete = true;
			} else {
				// Standard handling of pending request
				handlePendingRequest(request);
			}
		} catch (TransactionException e) {
			LOG.error("Could not handle pending request", e);
			throw e;
		} catch (Exception e) {
			LOG.error("Could not handle pending request", e);
		} finally {
			// Restores the base timeout on every path, including the early return.
			setTimeout(currentTimeout);
		}
	}

	/**
	 * Returns the type of the first stored request only, or -1 when none exists or the store
	 * cannot be read.
	 */
	private int getPendingRequestType() {
		try {
			PendingRequest[] pendingRequests = dataStore.getPendingRequests();
			if (pendingRequests.length <= 0) {
				return -1;
			}
			return pendingRequests[0].getType();
		} catch (DataAccessException e) {
			LOG.error("Unable to get pending request from database", e);
			return -1;
		}
	}

	/*
	 * Special handling of LOG request to ensure that all data dump types are requested from terminal.
	 */
	private void handlePendingRequestOfTypeLOG() throws TransactionException {
		LOG.debug("Handling pending request of type LOG");
		// The request is removed before the dumps start, so a dump that times out does not leave
		// it in the store to be retried.
		deleteCurrentPendingRequest();
		// One dump per type, strictly in sequence: the next action is queued only after the
		// previous dump reports ready.
		for (DataDumpType t : DataDumpType.values()) {
			fileDumpDone = false;
			LOG.debug("Putting StartDataDumpAction on queue, type " + t.getValue());
			stateProcessingQueue.putProcessQueueAction(new StartDataDumpAction(t));
			waitForReadyState();
		}
	}

	private void deleteCurrentPendingRequest() throws TransactionException {
		try {
			PendingRequest[] pendingRequests = dataStore.getPendingRequests();
			// Assumes the store still holds at least one request; an empty result throws an array
			// index exception, not a TransactionFailedException.
			dataStore.delete(pendingRequests[0]);
		} catch (DataAccessException e) {
			throw new TransactionFailedException("Unable to delete current pending request", e);
		}
	}

	private void handlePendingRequest(PosPayRequest request) throws TransactionException {
		LOG.debug("Handling pending request");
		// Checked before the standard service runs, while the requests it may consume are still in
		// the store.
		boolean updateTerminal = isTerminalUpdateRequired();
		PendingRequestService stdReqServ = (PendingRequestService) CorePosPayClientProxy.getInstance()
				.getBean("pendingRequestService");
		stdReqServ.start(request);
		if (updateTerminal) {
			LOG.debug("The terminal needs to be updated.");
			TMSConnectionRequest tmsRequest = new TMSConnectionRequest();
			stateProcessingQueue.putProcessQueueAction(new StartTMSConnectionAction(tmsRequest));
			if (terminaldumpEnabled) {
				// Stores a new request with server type SERVER_TYPE_LOG (2), so the data dump follows on
				// a later run.
				createPendingRequest(SERVER_TYPE_LOG);
			}
		}
	}

	/**
	 * Checks if the next pending request in the datastore is of type LOG.
	 * 
	 * @return true if the next pending request is of type LOG, else false
	 * @throws TransactionException
	 */
	private boolean isNextRequestLOG() throws TransactionException {
		try {
			PendingRequest[] pendingRequests = dataStore.getPendingRequests();
			if (pendingRequests.length > 0) {
				if (pendingRequests[0].getType() == 1) {
					return true;
				}
			}
		} catch (DataAccessException e) {
			throw new TransactionFailedException("Failure accessing datastore/deleting pending request", e);
		}
		return false;
	}

	/**
	 * Checks if an update of the terminal is required depending on what is stored in the data store.
	 * 
	 * @return true if an update is needed, false otherwise.
	 */
	protected boolean isTerminalUpdateRequired() throws TransactionException {
		PendingRequest[] pendingRequests = null;
		try {
			pendingRequests = dataStore.getPendingRequests();
		} catch (DataAccessException e) {
			LOG.error("Failure accessing datastore");
			// The read failure is rejected with code 3021 instead of being reported as no update
			// needed.
			throw new TransactionRejectedException(3021, e);
		}
		for (int i = 0; i < pendingRequests.length; i++) {
			// Types 0, 6 and 7 need a terminal update; any one of them anywhere in the store is
			// enough.
			if (pendingRequests[i].getType() == 0
					|| pendingRequests[i].getType() == 7
					|| pendingRequests[i].getType() == 6) {
				return true;
			}
		}
		return false;
	}

	private void createPendingRequest(int type) {
		LOG.info("Creating pending request, servertype " + type);
		try {
			// Made with -1 and null as the other arguments; a failure is only logged, so the dump
			// may silently not be scheduled.
			pendingRequestHelper.createPendingRequest(type, -1L, null);
		} catch (DataAccessException e) {
			// Should not really happen but we have to check this
			LOG.warn("Failed to create pending request.", e);
		}
	}

	/**
	 * Ensures that we exit this request only after the terminal data dump of a pending request has actually completed.
	 * 
	 * @throws TransactionException
	 */
	private void waitForReadyState() throws TransactionException {
		try {
			synchronized (waitForReadyStateLock) {
				// Waits up to timeout ms in all, again after an early wake-up while the dump is not
				// done.
				long end = System.currentTimeMillis() + timeout;
				for (long left = timeout; !fileDumpDone && left > 0; left = end - System.currentTimeMillis()) {
					waitForReadyStateLock.wait(left);
				}
			}
			if (!fileDumpDone) {
				LOG.error("Timeout before terminal data dump is done");
				requestService.reset();
				throw new TransactionFailedException(1542, "Timed out waiting for READY state.");
			}
		} catch (InterruptedException e) {
			LOG.error("Interrupted while waiting for ready state", e);
			Thread.currentThread().interrupt();
			throw new TransactionFailedException("Interrupted while waiting for READY state.", e);
		}

	}

	@Override
	public void receiveNotification(int state) {
		// COMPLETE and ABORTED count as ready; the flag is set under the lock so the waiting thread
		// sees it on wake-up.
		if (state == StateObserver.COMPLETE || state == StateObserver.ABORTED) {
			synchronized (waitForReadyStateLock) {
				setServiceAsCompleted();
				fileDumpDone = true;
				waitForReadyStateLock.notify();
			}
		}
	}

	@Override
	public void reset() {
		LOG.info("TeliumPendingRequest:reset()");
		try {
			// Reconnect the terminal if the next pending request is a log data dump.
			if (isNextRequestLOG()) {
				terminal.reconnectTerminal();
			}
			// A general reset of the terminal communication is always issued.
			terminal.resetTerminalCommunication();
			setServiceAsIncomplete();
		} catch (TransactionException e) {
			LOG.error("Reset failed, unable to check if next pending request is of type LOG", e);
		}
	}
}
