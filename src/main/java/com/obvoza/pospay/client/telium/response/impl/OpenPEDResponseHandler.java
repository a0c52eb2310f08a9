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
 * Handles a complete response of the open-PED (PIN before amount) flow that belongs to no server
 * request, such as an aborted open PED. It reports the end of the open PED with event 560, as
 * the states do when an open PED is cancelled or lost.
 */
@Component
public class OpenPEDResponseHandler implements ResponseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(OpenPEDResponseHandler.class);

    @Autowired
    private EventDispatcher eventDispatcher;

    @Override
    public void handleResponse(CompleteResponse response, CardExtensionData cardExtensionData) {
        LOG.info("Open PED ended, status " + response.getTransactionStatus());
        // Only 560 is fired. Unlike CardInfoResponseHandler, no final event is released.
        // CancelRequestState fires the same 560 for an approved or lost open-PED cancel.
        eventDispatcher.fireEvent(560);
    }
}
