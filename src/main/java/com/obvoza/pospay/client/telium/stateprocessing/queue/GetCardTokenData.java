/*
 * Queue action that carries a request and a card-type dialog and, when run, hands both unchanged
 * to RequestService.getCardTokenData.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.commons.terminal.CardTypeDialog;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

public class GetCardTokenData implements ProcessQueueAction {

    private PosPayRequest request = null;
    /**
     * INSERT_CARD is the dialog used when the no-argument constructor is chosen.
     */
    private CardTypeDialog cardTypeDialog = CardTypeDialog.INSERT_CARD;

    public GetCardTokenData(PosPayRequest request, CardTypeDialog cardTypeDialog) {
        this.request = request;
        this.cardTypeDialog = cardTypeDialog;
    }

    /**
     * Leaves request null and the dialog at INSERT_CARD, and execute then passes those values on
     * as they are.
     */
    public GetCardTokenData() {}

    public void execute(RequestService requestService) {
        requestService.getCardTokenData(request, cardTypeDialog);
    }
}
