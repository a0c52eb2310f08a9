package com.obvoza.pospay.client.telium.dialog;

import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;
import com.obvoza.pospay.client.dialog.generic.impl.GenericInputRequestImpl;
import com.obvoza.pospay.client.telium.response.CardDataResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lets the ECR decide, once the terminal has read the card, whether the transaction goes on
 * (used when ecrContinueOnCardInfo is set). The dialog blocks until the ECR answers, so the
 * states ask on a thread of their own.
 */
@Component
public class ContinueTransactionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ContinueTransactionHandler.class);

    private static final String YES = "yes";

    @Autowired
    private GenericInputRequestFactory inputRequestFactory;

    /**
     * Shows the masked PAN of the card read. Only a yes continues; any other answer, none, or a
     * failed dialog stops the transaction.
     */
    public boolean verifyContinueTransaction(CardDataResponse cardDataResponse) {
        try {
            // The masked PAN is the only value filled into the CONTINUE_TRANSACTION dialog, and
            // execute waits for the ECR's answer.
            Object answer = inputRequestFactory.newRequest(XMLInputType.CONTINUE_TRANSACTION,
                    GenericInputRequestImpl.ResponseType.WITH_RESPONSE, null,
                    new String[] {cardDataResponse.getMaskedPan()}).execute();
            LOG.info("ECR answered " + answer + " to continue the transaction");
            // The answer is trimmed and compared ignoring case, so "YES" and " yes " also
            // continue. Any other text gives false.
            return answer != null && YES.equalsIgnoreCase(answer.toString().trim());
        } catch (GenericInputRequestException e) {
            LOG.warn("Unable to get input from ECR", e);
            // A failed dialog counts as a no, so the transaction never goes on without the ECR's
            // answer.
            return false;
        }
    }
}
