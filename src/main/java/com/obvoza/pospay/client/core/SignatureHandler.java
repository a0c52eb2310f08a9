package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.dialog.generic.VerificationHandler;
import com.obvoza.pospay.client.dialog.generic.VerificationResultHandler;
import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;
import com.obvoza.pospay.client.dialog.generic.impl.GenericInputRequestImpl.ResponseType;
import com.obvoza.pospay.client.receipt.ReceiptUtils;
import com.obvoza.pospay.client.util.PanUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The signature check after a transaction the cardholder signed: the cashier compares the
 * signature and answers the ECR dialog. The outcome goes to the result handler, which hands it
 * to the state machine (confirm or abort towards the terminal).
 */
public class SignatureHandler implements VerificationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SignatureHandler.class);

    /**
     * Compared ignoring case and surrounding spaces.
     */
    private static final String YES = "yes";

    private final VerificationResultHandler resultHandler;
    private final CancelController cancelController;
    private final GenericInputRequestFactory requestFactory;
    private final DataStore dataStore;
    private final boolean supportsInputRequestResponse;

    /**
     * The receipt utilities, the response provider and supportsAddPrint serve an ECR that prints
     * the copy to sign itself; this client prints the stored receipts when the run ends, so they
     * are not kept.
     *
     * @param supportsInputRequestResponse whether the ECR can answer a dialog
     */
    public SignatureHandler(VerificationResultHandler resultHandler, ReceiptUtils receiptUtils,
            CancelController cancelController, GenericInputRequestFactory requestFactory, DataStore dataStore,
            ResponseProvider responseProvider, boolean supportsInputRequestResponse, boolean supportsAddPrint) {
        this.resultHandler = resultHandler;
        this.cancelController = cancelController;
        this.requestFactory = requestFactory;
        this.dataStore = dataStore;
        this.supportsInputRequestResponse = supportsInputRequestResponse;
    }

    /**
     * Approved when the cashier answers yes. An ECR that cannot answer dialogs leaves the check
     * to the cashier's eye on the printed receipt, so the signature is taken as approved. A run
     * cancelled meanwhile, or a dialog that fails, counts as rejected.
     */
    @Override
    public void verify() {
        // Checked first, so no dialog opens and the cancel check below never runs for such an ECR.
        if (!supportsInputRequestResponse) {
            LOG.info("The ECR cannot answer dialogs, signature taken as approved");
            resultHandler.verificationReturned(true);
            return;
        }
        boolean verified = false;
        try {
            // Blocks until the cashier answers or the dialog is closed with a null answer.
            Object answer = requestFactory.newRequest(XMLInputType.SIGNATURE_VERIFICATION, ResponseType.WITH_RESPONSE,
                    null, describeTransaction()).execute();
            verified = answer != null && YES.equalsIgnoreCase(answer.toString().trim());
        } catch (GenericInputRequestException e) {
            LOG.warn("Signature dialog failed", e);
        }
        // Checked after the dialog returns, because the cancel may come while the cashier is
        // answering. Only an approval is overturned.
        if (verified && cancelController.isCancelled()) {
            LOG.info("Run cancelled during the signature check");
            verified = false;
        }
        LOG.info("Signature verified: " + verified);
        resultHandler.verificationReturned(verified);
    }

    /**
     * The total and the masked card number, so the cashier knows which slip to check.
     */
    private String[] describeTransaction() {
        try {
            // The transaction is looked up in a fixed scope. Without it, the dialog gets no
            // description.
            Transaction transaction = dataStore.getTransactionInScope("myntsdi");
            if (transaction != null && transaction.getRequest() != null) {
                ServerRequest request = transaction.getRequest();
                // The amount is in minor units. Example: 1250 shows as "12.50 ", trailing space
                // included.
                int amount = request.getAmountByType(request.getAmounts(), 0);
                // Without track data the PAN entry is empty rather than left out, so the array
                // keeps two entries.
                String pan = request.getTrackData() == null ? "" : PanUtils.maskPan(request.getTrackData().getPan());
                return new String[] {String.format("%d.%02d ", amount / 100, amount % 100), pan};
            }
        } catch (DataAccessException e) {
            LOG.warn("Could not read the transaction for the signature dialog", e);
        }
        // A missing transaction or a read failure gives an empty description, and the dialog is
        // still shown.
        return new String[0];
    }
}
