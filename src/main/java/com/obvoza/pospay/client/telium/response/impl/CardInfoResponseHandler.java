package com.obvoza.pospay.client.telium.response.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles the complete response of a card token read. The card data itself reaches the ECR when
 * the terminal sends it; a complete response means the read ended without it (cancelled or
 * failed), so the ECR is told the request ended without a result.
 */
@Component
public class CardInfoResponseHandler implements ResponseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CardInfoResponseHandler.class);

    @Autowired
    private EventDispatcher eventDispatcher;

    @Override
    public void handleResponse(CompleteResponse response, CardExtensionData cardExtensionData) {
        LOG.info("Card token read ended without card data, status " + response.getTransactionStatus());
        // 1510 is the same event PingSentState fires for a failed ping: the flow ended without a
        // result.
        eventDispatcher.fireEvent(1510);
        // Released after 1510, so in this flow the final release always follows the event.
        eventDispatcher.releaseFinalEvent();
    }
}
