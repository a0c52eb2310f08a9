/*
 * Queue action that, when the state-processing queue executes it, calls the request service's
 * startAsyncPaymentDialog.
 */
package com.obvoza.pospay.client.telium.stateprocessing.queue;

import com.obvoza.pospay.client.telium.RequestService;
import com.obvoza.pospay.client.telium.stateprocessing.ProcessQueueAction;

public class StartAsyncPaymentDialogAction implements ProcessQueueAction {
	
	@Override
	public void execute(RequestService requestService) {
		requestService.startAsyncPaymentDialog();	
	}
 
}
