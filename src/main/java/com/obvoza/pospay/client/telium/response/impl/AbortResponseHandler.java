/*
 * Deletes the transaction kept in the data store under scope "myntsdi" when a terminal response
 * arrives during an abort. A data-access failure is logged at debug level and swallowed, so the
 * handler never throws to its caller.
 */
package com.obvoza.pospay.client.telium.response.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AbortResponseHandler implements ResponseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AbortResponseHandler.class);

    @Autowired
    private DataStore dataStore;

    /**
     * Neither argument is read; the result depends only on which transaction is currently in
     * scope.
     */
    @Override
    public void handleResponse(CompleteResponse response, CardExtensionData cardExtensionData) {
        LOG.debug("Transaction response received during 'Abort'");
        // Lookup and delete share one try block, so a failed lookup also skips the delete and the
        // transaction stays stored.
        try {
            Transaction transaction = dataStore.getTransactionInScope("myntsdi");
            dataStore.delete(transaction);
            LOG.debug("Deleted current transaction because we were aborted.");
        } catch (DataAccessException dae) {
            LOG.debug("Failed to delete current transaction during abort response handling. Reason: "
                 + dae.toString(), dae);
        }
    }

}
