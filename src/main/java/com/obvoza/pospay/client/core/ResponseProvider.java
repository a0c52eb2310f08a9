package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.events.EventDispatcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands a textual result of a non-financial request (such as the card data of a card read) back
 * to the ECR. The ECR receives it as the text of the event with the given id.
 */
@Component
public class ResponseProvider {

    @Autowired
    private EventDispatcher eventDispatcher;

    public void provideResponse(String text, int id) {
        // The dispatcher takes the id first, the reverse of this method's order.
        eventDispatcher.fireEvent(id, text);
    }
}
