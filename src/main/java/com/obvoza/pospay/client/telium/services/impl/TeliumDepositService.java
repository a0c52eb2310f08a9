/*
 * Runs a deposit under service name Deposit and processing code 21, branching on whether the
 * validated request holds a PAN. With a PAN, the request goes to the core deposit service and the
 * service is marked completed without a terminal exchange. Without one, the terminal is sent a
 * RefundRequest built from the server request id.
 */
package com.obvoza.pospay.client.telium.services.impl;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.BasisFinancialService;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.telium.adapter.PosPayRequestAdapter;
import com.obvoza.pospay.client.telium.request.RefundRequest;
import com.obvoza.pospay.client.telium.services.TeliumService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TeliumDepositService extends TeliumService {

	/**
	 * The qualifier selects the bean named coreDepositService among the BasisFinancialService
	 * implementations.
	 */
	@Autowired
	@Qualifier("coreDepositService")
	BasisFinancialService depositService;

	/**
	 * Overrides the injected deposit service; the PAN branch of execute calls whichever instance
	 * is set here.
	 */
	public void setDepositService(BasisFinancialService depositService) {
		this.depositService = depositService;
	}

	@Override
	protected String getServiceName() {
		return "Deposit";
	}

	protected String getProcessingCode() {
		return "21";
	}

	@Override
	protected void execute(PosPayRequest request) throws TransactionException {
		FinancialRequest financialRequest = validateFinancialRequest(request);
		ServerRequest serverRequest = financialUtils.createRequest(getServiceName(), getProcessingCode(), financialRequest, null);
		long serverRequestId = prepareTransaction(serverRequest);
		if (requestGotPan(financialRequest)) {
			depositService.start(financialRequest);
			setServiceAsCompleted();
		} else {
			// The terminal side of a deposit uses the refund request type, carrying the id that
			// prepareTransaction returned.
			RefundRequest refundRequest = PosPayRequestAdapter.createRefundRequest(serverRequestId, financialRequest, sendMerchantId, parentMerchant);
			performTransaction(refundRequest);
		}
	}

}
