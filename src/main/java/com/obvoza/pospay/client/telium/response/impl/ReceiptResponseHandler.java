package com.obvoza.pospay.client.telium.response.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.adapter.CompleteEventAdapter;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A general handler of complete result messages from the terminal. The
 * response is passed on to the complete response handler and, if it is not
 * waiting for confirmation, a complete event is sent to the merchant through
 * eventDispatcher.
 */
@Component
public class ReceiptResponseHandler implements ResponseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ReceiptResponseHandler.class);

    @Autowired
    private EventDispatcher eventDispatcher;

    @Autowired
    private CompleteResponseHandler completeResponseHandler;

    @Autowired
    private CompleteEventAdapter completeEventAdapter;

    @Autowired
    private DataStore dataStore;

    @Override
    public void handleResponse(CompleteResponse response, CardExtensionData cardExtensionData) {
        try {
            completeResponseHandler.handleResponse(response, cardExtensionData);

            // When the terminal is still waiting for confirmation no complete event is sent, so
            // the merchant only hears about results the terminal has finalised.
            if (isConfirmed(response)) {

                eventDispatcher.fireEvent(completeEventAdapter.createCompleteEvent(response, determineIfTransactionIsReversal()));
            }
        } catch (TransactionException e) {
            // Event ids in the ranges 1001-1699 and 3000-3999 are forwarded unchanged; any other
            // id from the exception is reported to the merchant as 1511.
            if (e.getEventId() > 1000 && e.getEventId() < 1700 || e.getEventId() > 2999 && e.getEventId() < 4000) {
                LOG.error("Transaction failed: " + e.getEventId(), e);
                eventDispatcher.fireEvent(e.getEventId());
            } else {
                LOG.error("Transaction failed: 1511", e);
                eventDispatcher.fireEvent(1511);
            }
        }
    }

    /**
     * True for every status except MANCMD_RESPONSE_WAIT_CONFIRM.
     */
    private boolean isConfirmed(CompleteResponse response) {
        return response.getResponse().getStatusCode() != ManisonConstants.MANCMD_RESPONSE_WAIT_CONFIRM.getValue();

    }

    /**
     * Reads the transaction saved in the "myntsdi" scope and reports whether its request was a
     * "ManReversal" service.
     */
    private boolean determineIfTransactionIsReversal() {
        Transaction transaction = null;
        try {
            transaction = dataStore.getTransactionInScope("myntsdi");
        } catch (DataAccessException e) {
            LOG.error("Failed to get transaction from dataStore.", e);
        }

        // When the lookup fails, the transaction is treated as not being a reversal, so the
        // complete event still reaches the merchant.
        return transaction != null && transaction.getRequest().getServiceName().equals("ManReversal");
    }

}
