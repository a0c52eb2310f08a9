package com.obvoza.pospay.client.telium.response;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;

/**
 * Acts on the complete response of a terminal transaction; cardExtensionData may be null.
 */
public interface ResponseHandler {

    /**
     * DelegatingResponseHandler passes cardExtensionData on unchanged to the handler registered
     * for the response.
     */
    void handleResponse(CompleteResponse response, CardExtensionData cardExtensionData);
}
