package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.AcquirerResponse;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.events.EventUtils;
import com.obvoza.pospay.client.exceptions.CommunicationException;
import com.obvoza.pospay.client.receipt.ReceiptText;
import com.obvoza.pospay.client.receipt.ReceiptUtils;
import com.obvoza.pospay.client.receipt.TemplateReceiptBuilder;
import com.obvoza.pospay.client.servercommunication.ServerAccess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The core's financial service for a keyed-in card: the request goes straight to the payment
 * server, without the terminal. It completes the transaction that the Telium service prepared for
 * the request, stores the server's answer with the receipts, and reports the outcome with the
 * same events as a transaction on the terminal: 1700 approved online, else the acquirer's decline
 * event. As a bean it is the core deposit service; {@link BalanceService} is the balance inquiry.
 */
@Component("coreDepositService")
public class BasisFinancialService implements PospayService {

    private static final Logger LOG = LoggerFactory.getLogger(BasisFinancialService.class);

    private static final String APPROVED = "00";

    private static final int EVENT_APPROVED_ONLINE = 1700;
    private static final int EVENT_DECLINED = 1512;

    @Autowired
    private ServerAccess serverAccess;

    @Autowired
    private DataStore dataStore;

    @Autowired
    private EventDispatcher eventDispatcher;

    @Autowired
    private ReceiptUtils receiptUtils;

    @Autowired
    private TemplateReceiptBuilder templateReceiptBuilder;

    @Value("${receiptProfile}")
    private int receiptProfile;

    protected String getServiceName() {
        return "Deposit";
    }

    /**
     * @return 0, as the terminal services; a decline is an outcome, not a failure
     */
    @Override
    public Object start(PosPayRequest posPayRequest) throws TransactionException {
        // Validation comes first, so a wrong request type or a missing PAN is rejected before the
        // prepared transaction is read or anything reaches the server.
        FinancialRequest request = validateRequest(posPayRequest);
        Transaction transaction = getPreparedTransaction();
        ServerRequest serverRequest = transaction.getRequest();

        // A communication failure throws here, which leaves the prepared transaction uncompleted
        // and unsaved, with no event fired.
        AcquirerResponse response = send(serverRequest, request.getMerchantId());
        // Only "00" counts as approved. Any other code, null included, is a decline.
        boolean approved = APPROVED.equals(response.getResponseCode());

        // The response, flags and receipts are all set before the one save, so the stored
        // transaction is never half done. createReceipt reads the approved flag, so it must follow
        // setApproved.
        transaction.setResponse(response);
        transaction.setApproved(approved);
        transaction.setCompleted(true);
        createReceipt(transaction);
        try {
            // By this point the server has answered. A failure here rejects the run after the
            // acquirer's decision, and no event is fired.
            dataStore.save(transaction);
        } catch (DataAccessException e) {
            throw new TransactionFailedException("Failed to store the " + getServiceName() + " transaction", e);
        }
        LOG.info(getServiceName() + " " + serverRequest.getPosReference() + " answered with response code "
                + response.getResponseCode());

        // The event goes out only after the save succeeded, so a listener can read the stored
        // transaction with its receipts.
        eventDispatcher.fireEvent(approved ? EVENT_APPROVED_ONLINE : getDeclinedEvent(response.getResponseCode()));
        // This returns 0 for approval and decline alike; the outcome travels in the event and the
        // stored transaction.
        return 0;
    }

    private FinancialRequest validateRequest(PosPayRequest posPayRequest) throws TransactionRejectedException {
        if (!(posPayRequest instanceof FinancialRequest)) {
            throw new TransactionRejectedException("Request must be of type " + FinancialRequest.class.getName());
        }
        FinancialRequest request = (FinancialRequest) posPayRequest;
        // A PAN of only spaces counts as none keyed in.
        if (request.getManualCardData() == null || request.getManualCardData().getPan() == null
                || request.getManualCardData().getPan().trim().isEmpty()) {
            throw new TransactionRejectedException("No card number keyed in for " + getServiceName());
        }
        return request;
    }

    /**
     * The Telium service prepares the transaction with its request just before it hands over, so
     * the current transaction is still open and is of this service.
     */
    private Transaction getPreparedTransaction() throws TransactionException {
        Transaction transaction;
        try {
            transaction = dataStore.getTransactionInScope("myntsdi");
        } catch (DataAccessException e) {
            throw new TransactionFailedException("Failed to read the prepared transaction", e);
        }
        // A completed transaction has already been answered, so a second start on it is rejected
        // rather than sent to the server again. A request of another service is rejected the same
        // way.
        if (transaction == null || transaction.isCompleted() || transaction.getRequest() == null
                || !getServiceName().equals(transaction.getRequest().getServiceName())) {
            throw new TransactionRejectedException("No prepared " + getServiceName() + " transaction");
        }
        return transaction;
    }

    private AcquirerResponse send(ServerRequest serverRequest, int merchantId) throws TransactionException {
        // finish sits in finally, so it runs after every prepare, on failure too.
        serverAccess.prepare();
        try {
            return serverAccess.sendFinancialRequest(serverRequest, merchantId);
        } catch (CommunicationException e) {
            throw new TransactionFailedException(getServiceName() + " could not reach the payment server", e);
        } finally {
            serverAccess.finish();
        }
    }

    private void createReceipt(Transaction transaction) {
        // 0 = approved, 1 = declined
        int receiptStatus = transaction.isApproved() ? 0 : 1;
        // The receipt profile comes from configuration, and the same one is used for customer and
        // merchant receipts.
        ReceiptText receiptText = templateReceiptBuilder.buildReceipt(transaction,
                receiptUtils.createReceiptVo(transaction, receiptStatus), receiptProfile);
        transaction.setCustomerReceipt(receiptText.getCustomerReceipt());
        transaction.setMerchantReceipt(receiptText.getMerchantReceipt());
    }

    /**
     * The acquirer's response code gives the decline event, as for a decline on the terminal;
     * codes outside the acquirer events give the generic decline event.
     */
    private int getDeclinedEvent(String responseCode) {
        int eventId = EventUtils.getEventId(responseCode);
        // The acquirer range is 1000 to 1998. A code mapping to 1005 keeps 1005, while 999 or 1999
        // falls back to 1512.
        return eventId < 1000 || eventId >= 1999 ? EVENT_DECLINED : eventId;
    }

    @Override
    public void stop() throws Exception {
        // Stop only logs: a request already sent to the server runs until it is answered.
        LOG.debug(getServiceName() + " stop()");
    }

    @Override
    public void reset() {
        LOG.debug(getServiceName() + " reset()");
    }
}
