package com.obvoza.pospay.client.telium.request;

/**
 * A command for the terminal's manager application (MANAPP_NUMBER_MANIMAN), such as starting a TMS
 * connection. It goes out like any other request.
 */
public interface ManimanCommand extends OutgoingRequest {
}
