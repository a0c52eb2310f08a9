package com.obvoza.pospay.client.telium.util;

import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Asks the ECR what to do with a transaction that repeats the previous approved one (same
 * amounts, service and card). It runs on the state processing queue, which waits for the answer.
 */
@Component
public class DuplicateTransactionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DuplicateTransactionHandler.class);

    private static final String YES = "yes";

    @Autowired
    private GenericInputRequestFactory inputRequestFactory;

    /**
     * True when the duplicate is to be cancelled: only a yes lets it go on; any other answer,
     * none, or a failed dialog cancels it.
     */
    public boolean handle() {
        try {
            // The state processing queue waits here until the ECR dialog returns.
            Object answer = inputRequestFactory.newRequest(XMLInputType.DUPLICATE_TRANSACTION).execute();
            LOG.info("ECR answered " + answer + " to go on with the duplicate transaction");
            // The answer is trimmed and compared ignoring case, so " YES " goes on, while null,
            // "no" or anything else cancels.
            return !(answer != null && YES.equalsIgnoreCase(answer.toString().trim()));
        } catch (GenericInputRequestException e) {
            LOG.warn("Unable to get input from ECR", e);
            // A failed dialog cancels, so a possible duplicate does not go through unanswered.
            return true;
        }
    }
}
