package com.obvoza.pospay.client.telium.response.impl;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.telium.response.CompleteResponse;
import com.obvoza.pospay.client.telium.response.ResponseHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The main response handler: passes a complete response to the handler registered under the
 * response's echo data, the server request id the terminal echoes back. Flows with no server
 * request register under 0. A registration replaces the earlier one under the same id.
 */
@Component("mainResponseHandler")
public class DelegatingResponseHandler implements ResponseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DelegatingResponseHandler.class);

    /**
     * Services register from their own threads while responses are handled on the queue's worker.
     */
    private final Map<Long, ResponseHandler> handlers = new ConcurrentHashMap<>();

    public void register(Long id, ResponseHandler responseHandler) {
        // A null id and 0 share key 0. A null handler throws NullPointerException, because
        // ConcurrentHashMap holds no null values.
        handlers.put(key(id), responseHandler);
    }

    @Override
    public void handleResponse(CompleteResponse response, CardExtensionData cardExtensionData) {
        Long id = key(response.getEchoData());
        // If no handler is registered for the id, the response is only logged and dropped. Nothing
        // is thrown to the caller.
        ResponseHandler responseHandler = handlers.get(id);
        if (responseHandler == null) {
            LOG.warn("No response handler registered for echo data " + id + ", response ignored");
            return;
        }
        responseHandler.handleResponse(response, cardExtensionData);
    }

    /**
     * A missing id means no server request, which is id 0.
     */
    private static Long key(Long id) {
        // This also keeps null keys out of the map, which ConcurrentHashMap would reject.
        return id == null ? 0L : id;
    }
}
