/*
 * Asks the ECR for a MOBILEPAY input through a generic input request and compares the answer with
 * two configured choice values. Only an answer matching the accepted value puts a
 * HandleAsyncPaymentDialogResponse action on the shared state-processing queue. Every other
 * outcome just returns: a declined answer, a null answer, an unmatched answer, or a request
 * failure, which is caught and logged so no exception reaches the caller.
 */
package com.obvoza.pospay.client.telium.dialog;

import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequest;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.HandleAsyncPaymentDialogResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StartAsyncPaymentDialog {

	private static final Logger LOG = LoggerFactory.getLogger(StartAsyncPaymentDialog.class);

	@Autowired
	private GenericInputRequestFactory inputRequestFactory;

	@Autowired
	@Qualifier("stateProcessingQueue")
	private StateProcessingQueue stateProcessingQueue;

	/**
	 * Both choice values come from configuration and are compared case-insensitively with the ECR
	 * answer.
	 */
	@Value("${input.mobilePay.choiceValue.1}")
	private String mobilePayAccepted;
	
	@Value("${input.mobilePay.choiceValue.0}")
	private String mobilePayDeclined;

	public void initAsyncPaymentDialog() {
		GenericInputRequest inputRequest = inputRequestFactory
				.newRequest(XMLInputType.MOBILEPAY);
		String result = null;
		try {
			// The cast assumes this request type yields a String.
			result = (String) inputRequest.execute();
			// Null is tested first so equalsIgnoreCase below is never called on a null result.
			if (result == null) {
				LOG.info("No input received from ECR");
			} else if (result.equalsIgnoreCase(mobilePayAccepted)) {
				LOG.info("Initiating async payment");
				stateProcessingQueue.putProcessQueueAction(new HandleAsyncPaymentDialogResponse(true));
			} else if (result.equalsIgnoreCase(mobilePayDeclined)) {
				// Nothing is queued here, so the caller's flow goes on unchanged.
				LOG.info("Async payment declined, will continue with card transaction");
			}

		} catch (GenericInputRequestException e) {
			LOG.warn("Unable to get input from ECR", e);
		}
	}
}
