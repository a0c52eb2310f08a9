package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.commons.terminal.CardTypeDialog;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

/**
 * Queue action that asks the request service to read a card with the chosen card dialog.
 */
public class GetCardData implements ProcessQueueAction {

    private PosPayRequest request;
    private CardTypeDialog cardTypeDialog;

    public GetCardData(PosPayRequest request, CardTypeDialog cardTypeDialog) {
        this.request = request;
        this.cardTypeDialog = cardTypeDialog;
    }

    @Override
    public void execute(RequestService requestService) {
        // Runs on the worker and never on the caller's thread, so code inside a state can queue it
        // without re-entering the request service.
        requestService.getCardData(request, cardTypeDialog);
    }
}
