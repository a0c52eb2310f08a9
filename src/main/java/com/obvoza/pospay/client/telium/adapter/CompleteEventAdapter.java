package com.obvoza.pospay.client.telium.adapter;

import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.telium.response.CompleteResponse;

/**
 * Picks the complete event the ECR is told for a terminal's complete response. A transaction that
 * was not approved is reported by throwing a TransactionException with the event id.
 */
public interface CompleteEventAdapter {

    /**
     * Returns the event id only for an approved transaction; a declined one throws instead of
     * returning.
     */
    int createCompleteEvent(CompleteResponse completeResponse) throws TransactionException;

    /**
     * This overload is for a response to a reversal, which isReversal marks.
     */
    int createCompleteEvent(CompleteResponse completeResponse, boolean isReversal) throws TransactionException;
}
