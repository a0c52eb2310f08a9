/*
 * Queue action that records, at construction, whether an asynchronous payment should start; its
 * execute makes no call on the RequestService it is given.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

public class HandleAsyncPaymentDialogResponse implements ProcessQueueAction {

    private boolean startAsyncPayment;

    public HandleAsyncPaymentDialogResponse(boolean startAsyncPayment) {
        this.startAsyncPayment = startAsyncPayment;
    }


    public void execute(RequestService requestService) {

    }
}
