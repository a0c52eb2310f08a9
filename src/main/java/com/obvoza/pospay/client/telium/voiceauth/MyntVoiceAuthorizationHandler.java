package com.obvoza.pospay.client.telium.voiceauth;

import com.obvoza.pospay.client.core.VoiceAuthorizationHandler;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Acquirer;
import com.obvoza.pospay.client.data.model.CardIssuer;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.dialog.XMLInputType;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequest;
import com.obvoza.pospay.client.dialog.generic.GenericInputRequestFactory;
import com.obvoza.pospay.client.dialog.generic.exceptions.GenericInputRequestException;
import com.obvoza.pospay.client.dialog.generic.impl.GenericInputRequestImpl;
import com.obvoza.pospay.client.dialog.generic.impl.GenericMessageHelper;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.AuthCodeReturnedAction;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;
import com.obvoza.pospay.client.util.PanUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MyntVoiceAuthorizationHandler implements VoiceAuthorizationHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MyntVoiceAuthorizationHandler.class);

    private boolean isWaiting = false;

    @Value("${abortOnInvalidVoiceAuthorizationCode}")
    private boolean abortOnInvalidVoiceAuthorizationCode;
    @Value("${voiceAuthHandlerEnabled}")
    private boolean voiceAuthorizationHandlerEnabled;
    @Value("${authCodeRegExp}")
    private String validVoiceAuthPattern;

    @Autowired
    @Qualifier("stateProcessingQueue")
    private StateProcessingQueue stateProcessingQueue;

    @Autowired
    private EventDispatcher eventDispatcher;

    @Autowired
    private GenericInputRequestFactory genericInputRequestFactory;

    @Autowired
    private GenericMessageHelper genericMessageHelper;

    @Autowired
    private DataStore dataStore;

    /**
     * This will tell the client whether or not it should abort the transaction
     * if an invalid voice authorization code has been entered.
     *
     * @param abortOnInvalid
     */
    public void setAbortOnInvalidVoiceAuthorizationCode(boolean abortOnInvalid) {
        this.abortOnInvalidVoiceAuthorizationCode = abortOnInvalid;
    }

    /**
     * Tell the voice authorization handler how to dispatch events.
     *
     * @param eventDispatcher
     */
    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Tell the voice authorization handler which state processing queue to use.
     *
     * @param stateProcessingQueue
     */
    public void setStateProcessingQueue(StateProcessingQueue stateProcessingQueue) {
        this.stateProcessingQueue = stateProcessingQueue;
    }

    /**
     * Set the authorization code.
     *
     * This will, in turn, be passed on to the state processing queue.
     *
     * @param authorizationCode
     * @throws IllegalArgumentException
     *             if the authorization code is invalid and aborting on invalid codes is enabled.
     */
    public void setAuthorizationCode(String authorizationCode) throws IllegalArgumentException {
        // Cleared first, so the handler stops waiting even when the code is rejected below.
        isWaiting = false;
        authorizationCode = authorizationCode.trim();

        LOG.info("Voice authorization code " + authorizationCode + " received");
        // An invalid code only cancels when aborting is enabled; otherwise it is passed on to the
        // queue unchanged, regex mismatch or not.
        if (!isValid(authorizationCode) && this.abortOnInvalidVoiceAuthorizationCode) {

            this.eventDispatcher.fireEvent(1523);
            // Cancel is queued before the exception is thrown, so the transaction is cancelled
            // even if the caller swallows the exception.
            this.stateProcessingQueue.putProcessQueueAction(new Cancel());
            throw new IllegalArgumentException("Invalid voice authorization code: " + authorizationCode);

        }
        // An empty code is sent on as six spaces rather than "", the same substitution
        // getAuthorizationCode makes, so both paths hand the queue the same placeholder. A null
        // code never gets here, since trim() above would already have thrown.
        this.stateProcessingQueue.putProcessQueueAction(new AuthCodeReturnedAction("".equals(authorizationCode)? "      " : authorizationCode));
    }

    /**
     * This method will test that the authorization code actually fits the regex.
     *
     * @param authorizationCode the authorization code to test
     * @return boolean indicating whether the authorization code fits the regex or not
     */
    private boolean isValid(String authorizationCode) {
        // setAuthorizationCode trims before calling this, but getAuthorizationCodeUsingInput
        // passes the raw response, so surrounding spaces can fail the match there.
        if (authorizationCode == null) {
            return false;
        }
        return authorizationCode.matches(validVoiceAuthPattern);
    }

    /**
     * Flag indicating whether or not this handler is waiting for a voice
     * authorization code to be set.
     */
    public boolean isWaiting() {
        return this.isWaiting;
    }

    /**
     * Get the authorization code.
     *
     * @param pan
     * @return string containing the voice authorisation code, white space
     *             characters for an empty code, or null if none was obtained
     */
    @Override
    public String getAuthorizationCode(String pan, String referralPhoneNumber) throws TransactionRejectedException {
        // The pan is optional: when none is given it is read from the transaction in the "myntsdi"
        // scope, and any failure leaves it null or empty so the request still goes ahead.
        if (pan == null || "".equals(pan)) {
            try {
                Transaction tran = dataStore.getTransactionInScope("myntsdi");
                // Guards only the transaction; a null request from getRequest() throws and is
                // caught below.
                Track track = tran == null? null : tran.getRequest().getTrackData();
                if (track != null && track.getPan() != null) {
                    pan = track.getPan();
                } else {
                    LOG.info("No pan available for Voice Authorization. Continuing with no pan");
                }
            } catch (Exception e) {
                LOG.warn("Failed to get pan for Voice Authorization. Continuing with no pan");
            }
        }

        String authorizationCode = null;
        if (voiceAuthorizationHandlerEnabled) {
            authorizationCode = getAuthorizationCodeUsingHandler(pan, referralPhoneNumber);
        } else {
            authorizationCode = getAuthorizationCodeUsingInput(pan, referralPhoneNumber, false);
        }
        // Maps an empty code to six spaces; null (handler mode, no response, error) is returned as
        // null.
        return "".equals(authorizationCode)? "      " : authorizationCode;
    }

    /**
     * Shows the voice authorization view with a masked pan and marks the handler as waiting; it
     * does not block.
     */
    private String getAuthorizationCodeUsingHandler(String pan, String referralPhoneNumber) {
        // Notify controller to display the voice authorization view
        eventDispatcher.fireEvent(2001, new Object[] {referralPhoneNumber, PanUtils.maskPan(pan)});
        // Signal that the authorization code should be set
        this.isWaiting = true;
        // Always null in handler mode: the code arrives later through setAuthorizationCode, which
        // queues an AuthCodeReturnedAction instead of returning it here.
        return null;
    }

    private String getAuthorizationCodeUsingInput(String pan, String referralPhoneNumber, boolean isRetry) {
        try {
            //Show the given referral number at the pos.
            GenericInputRequest req = genericInputRequestFactory.newRequest(
                    isRetry ? XMLInputType.VOICE_AUTHORIZATION_RETRY : XMLInputType.VOICE_AUTHORIZATION,
                    GenericInputRequestImpl.ResponseType.WITH_RESPONSE,
                    null,
                    new String[] {genericMessageHelper.getMessage("pospay.client.generics.call"), " ", referralPhoneNumber, " ", genericMessageHelper.getMessage("pospay.client.generics.authText"), " ", genericMessageHelper.getMessage("pospay.client.generics.merchantId"), getAgreementID()});
            Object response = req.execute();
            if (response == null) {
                LOG.warn("Response from ECR is null");
                return null;
            }
            if (response instanceof String) {
                LOG.info("Authentication code received");
                if (isValid((String) response)) {
                    // Also queues the code for state processing; this path never throws, because
                    // the code was already checked against the regex.
                    setAuthorizationCode((String) response);
                    return (String) response;
                } else {
                    // An invalid code re-prompts with the retry input type. There is no retry
                    // limit, so the recursion ends only when the terminal returns a valid code,
                    // null, a non-String, or fails.
                    return getAuthorizationCodeUsingInput(pan, referralPhoneNumber, true);
                }
            }
            // A non-String response is treated the same as no response.
            return null;
        } catch (GenericInputRequestException e) {
            LOG.warn("Error while getting data from ECR");
            LOG.info("No authentication code received, cancelling transaction..");
            // A failed input request cancels the transaction, whereas a null response only returns
            // null without cancelling.
            stateProcessingQueue.putProcessQueueAction(new Cancel());
            return null;
        }
    }

    /**
     * Returns the acquirer merchant id for display in the prompt, or a single space when any link
     * in the transaction, request, track, issuer and acquirer chain is missing.
     */
    private String getAgreementID() {
        String agreementID;
        try {
            Transaction transaction = dataStore.getTransactionInScope("myntsdi");
            ServerRequest request = transaction.getRequest();
            Track track = request.getTrackData();
            CardIssuer issuer = track.getCardIssuer();
            Acquirer acquirer = issuer.getAcquirer();
            agreementID = String.valueOf(acquirer.getAcquirerMerchantId());
        } catch (NullPointerException | DataAccessException e) {
            LOG.warn("No agreement id found in dataStore", e);
            agreementID = " ";
        }
        return agreementID;
    }
}
