package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.dialog.generic.VerificationHandler;
import com.obvoza.pospay.client.dialog.generic.VerificationResultHandler;
import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;
import com.obvoza.pospay.client.dialog.generic.impl.GenericInputRequestImpl.ResponseType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PIN-bypass dialog: while the terminal asks for the PIN, the cashier may force signature
 * instead. The terminal closes the dialog with its events, which interrupts this handler.
 */
public class ForceSignatureHandler implements VerificationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ForceSignatureHandler.class);

    private final GenericInputRequestFactory requestFactory;
    private final VerificationResultHandler resultHandler;
    private final String forceSignatureChoice;

    /**
     * @param forceSignatureChoice the answer that forces signature; any other answer keeps PIN
     */
    public ForceSignatureHandler(GenericInputRequestFactory requestFactory, VerificationResultHandler resultHandler,
            String forceSignatureChoice) {
        this.requestFactory = requestFactory;
        this.resultHandler = resultHandler;
        this.forceSignatureChoice = forceSignatureChoice;
    }

    /**
     * Reports whether the cashier forced signature. A dialog closed by the terminal (interrupted,
     * or ended without an answer by the complete response) reports nothing, since the PIN entry it
     * belonged to is over.
     */
    @Override
    public void verify() {
        Object answer;
        try {
            // The only choice offered is the one that forces signature. The call blocks until the
            // cashier answers or the terminal closes the dialog.
            answer = requestFactory.newRequest(XMLInputType.FORCE_SIGNATURE, ResponseType.WITH_RESPONSE, null,
                    new String[] {forceSignatureChoice}).execute();
        } catch (GenericInputRequestException e) {
            LOG.info("Force signature dialog closed");
            return;
        }
        if (answer == null) {
            LOG.info("Force signature dialog closed without an answer");
            return;
        }
        // Case and surrounding spaces are ignored. Any other answer reports false, which keeps
        // PIN.
        boolean forced = forceSignatureChoice.equalsIgnoreCase(answer.toString().trim());
        LOG.info("Signature forced: " + forced);
        resultHandler.verificationReturned(forced);
    }
}
