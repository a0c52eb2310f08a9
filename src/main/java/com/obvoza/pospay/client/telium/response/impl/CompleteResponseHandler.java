/*
 * Turns a terminal's complete response into a finished, saved transaction. handleResponse loads
 * the stored request for scope "myntsdi" and checks its id against the response echo data. It then
 * validates card-extension data against p48, merges the response into the request and builds a
 * server response. Next it applies p44 fields and the card issuer, fills the additional
 * transaction data from the response, and saves everything as completed. Finally it adds receipt
 * data and saves again. Several steps re-read the in-scope transaction from the data store, and
 * failures surface as TransactionCompletionException.
 */
package com.obvoza.pospay.client.telium.response.impl;

import com.obvoza.pospay.client.api.AuthorizationMethod;
import com.obvoza.pospay.client.api.PosEntryMode;
import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.cardextensions.CardExtensionsHandler;
import com.obvoza.pospay.client.cardextensions.server.CardType;
import com.obvoza.pospay.client.core.exceptions.TransactionCompletionException;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.P44Data;
import com.obvoza.pospay.client.data.P44DataParser;
import com.obvoza.pospay.client.data.model.AcquirerResponse;
import com.obvoza.pospay.client.data.model.AdditionalTransactionData;
import com.obvoza.pospay.client.data.model.CardIssuer;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.ServerResponse;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.data.util.CardUtils;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.telium.adapter.CompleteResponseAdapter;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionStatus;
import com.obvoza.pospay.client.telium.receipt.ReceiptHandler;
import com.obvoza.pospay.client.telium.response.CompleteResponse;

import java.util.Optional;

import no.pospay.common.additionaldata.AdditionalData;
import no.pospay.common.additionaldata.AdditionalDataFormatHandler;
import no.pospay.common.additionaldata.exceptions.AdditionalDataException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CompleteResponseHandler {
    private static final Logger LOG = LoggerFactory.getLogger(CompleteResponseHandler.class);

    @Autowired
    private ReceiptHandler receiptHandler;

    @Autowired
    private DataStore dataStore;

    @Autowired
    private P44DataParser p44DataParser;

    @Autowired
    private AdditionalDataFormatHandler additionalDataFormatter;

    @Autowired
    private CardExtensionsHandler cardExtensionsHandler;

    /**
     * Chooses where the retrieval reference number comes from. When true it is the response
     * transaction id zero-padded to 12 digits; when false it is the value parsed from p48
     * additional data.
     */
    @Value("${uniqueP37.enabled}")
    private boolean uniqueP37Enabled;

    /**
     * These setters replace field-injected collaborators; cardExtensionsHandler and the p37 flag
     * have no setter and keep their injected values.
     */
    public void setAdditionalDataFormatter(AdditionalDataFormatHandler additionalDataFormatter) {
        this.additionalDataFormatter = additionalDataFormatter;
    }

    public void setReceiptHandler(ReceiptHandler hanlder) {
        this.receiptHandler = hanlder;
    }

   public void setDataStore(DataStore datastore) {
        this.dataStore = datastore;
    }

    public void setP44DataParser(P44DataParser parser) {
        this.p44DataParser = parser;
    }

    /**
     * Order matters here. The id check runs before anything is written, and validation sees the
     * unmerged request. setEntryMode needs the additional data built first, and the receipt step
     * saves the transaction a second time after updateTransaction's save.
     */
    public void handleResponse(CompleteResponse completeResponse, CardExtensionData cardExtensionData) throws TransactionException {
        LOG.info("Handeling CompleteResponse");

        // Throws if the stored request is missing or its id differs from the echo data, so a
        // mismatched response leaves the stored transaction untouched.
        ServerRequest partialServerRequest = getServerRequest(completeResponse);

        // Uses the service name of the stored request, before the response is merged into it.
        cardExtensionValidation(completeResponse, cardExtensionData, partialServerRequest);

        ServerRequest completeServerRequest = CompleteResponseAdapter.mergeServerRequest(partialServerRequest, completeResponse);
        ServerResponse serverResponse = CompleteResponseAdapter.createServerResponse(completeResponse);

        handleP44Data(completeResponse, completeServerRequest, serverResponse);
        // Runs on the merged request after p44 fields are applied, so track data set here reflects
        // the merged state.
        setCardIssuer(completeResponse, completeServerRequest);
        LOG.info("Complete " + completeServerRequest.toString());

        AdditionalTransactionData additionalTransactionData = updateAdditionalTransactionData(completeResponse,cardExtensionData);
        // Derives the numeric entry mode from the string just written by addPosEntryMode, so it
        // must follow updateAdditionalTransactionData.
        setEntryMode(completeServerRequest, additionalTransactionData);
        Transaction transaction = updateTransaction(completeServerRequest, serverResponse,
                additionalTransactionData, completeResponse, cardExtensionData);
        
        // Receipt data goes onto the already-saved transaction, and the result is saved again.
        createReceipt(completeResponse, transaction);
    }

    /**
     * Only runs when card-extension data was supplied. p48 is hex-encoded in lower case before
     * validation, e.g. bytes {0x1A, 0x2B} give "1a2b". A null p48 surfaces as a
     * NullPointerException and a DecoderException from the handler is caught; both are logged and
     * processing continues. TransactionException from the validator propagates.
     */
    private void cardExtensionValidation(CompleteResponse completeResponse, CardExtensionData cardExtensionData,
            ServerRequest partialServerRequest) throws TransactionException {

        LOG.debug("cardExtensionValidation " + cardExtensionData);
        if (cardExtensionData != null) {
            String serviceName = partialServerRequest.getServiceName();
            String responseCode = completeResponse.getAuthorizationResponseCode();
            try {
                String p48 = String.valueOf(Hex.encodeHex(completeResponse.getP48()));
                LOG.debug("serviceName=" + serviceName + " responseCode=" + responseCode + " p48=" + p48);

                cardExtensionsHandler.validateServerResponse(serviceName, responseCode, p48, cardExtensionData);
            } catch (DecoderException e) {
                LOG.error("Could not decode p48", e);
            } catch (NullPointerException e) {
                LOG.error("Response did not contain p48 data", e);
            }
        }
    }

    /**
     * Maps the string mode to 0 for key entry and 1 for every other mode, e.g. a chip read gives
     * 1. When no mode string was stored, the request's entry mode is left as it was.
     */
    private void setEntryMode(ServerRequest completeServerRequest, AdditionalTransactionData additionalTransactionData) {
        if (additionalTransactionData.getPosEntryMode() != null) {
            int entryMode = (additionalTransactionData.getPosEntryMode().equals(PosEntryMode.KEY_ENTRY.toString())) ? 0 : 1;
            completeServerRequest.setEntryMode(entryMode);
        }
    }

    /**
     * Starts from the additional data already stored on the in-scope transaction, so values not
     * supplied by this response keep their earlier contents. Most helpers write only when the
     * response holds a value. The exceptions are account type, which is always overwritten, and
     * mileage and vehicle id, which are written whenever p48 parses. A data-access failure becomes
     * TransactionCompletionException.
     */
    private AdditionalTransactionData updateAdditionalTransactionData(CompleteResponse completeResponse,
                                                                      CardExtensionData cardExtensionData) throws TransactionCompletionException {
        try {
            AdditionalTransactionData addTransData = dataStore.getTransactionInScope("myntsdi").getAdditionalTransactionData();
            if (addTransData == null) {
                addTransData = new AdditionalTransactionData();
            }

            addRetrievalReferenceCode(completeResponse, addTransData);
            addApplicationID(completeResponse, addTransData);
            addPaymentApplicationName(completeResponse, addTransData);
            addTerminalVerificationResults(completeResponse, addTransData);
            addTransactionStatusInformation(completeResponse, addTransData);
            addApplicationCryptogram(completeResponse, addTransData);
            addApplicationTransactionCounter(completeResponse, addTransData);
            addPanSequenceNumber(completeResponse, addTransData);
            addIDMethod(completeResponse, addTransData);
            // Must run before setEntryMode reads the result; an unknown mode character throws here
            // and aborts completion.
            addPosEntryMode(completeResponse, addTransData);
            addApplicationEffectiveDate(completeResponse, addTransData);
            // Re-reads the in-scope transaction to reach the stored request's service name and
            // force-offline flag.
            addAuthorisationMethodAndEntity(completeResponse, addTransData,
                    dataStore.getTransactionInScope("myntsdi"));
            addAccountType(completeResponse, addTransData);
            addTransactionId(completeResponse, addTransData);
            addLastOnlineATCRegister(completeResponse, addTransData);
            addCardVerificationResult(completeResponse, addTransData);
            addMileage(completeResponse, addTransData);
            addVehicleId(completeResponse, addTransData);
            addLoyaltyPan(addTransData, cardExtensionData);
            LOG.info(addTransData.toString());

            return addTransData;
        } catch (DataAccessException dae) {
            throw new TransactionCompletionException("Failed to get transaction.", dae);
        }
    }

    /**
     * The parser output overrides request and response fields only where a value is non-null and
     * non-empty; a null parse result changes nothing. Setting the response text requires
     * serverResponse to be an AcquirerResponse, otherwise the cast throws ClassCastException.
     */
    private void handleP44Data(CompleteResponse completeResponse, ServerRequest completeServerRequest,
            ServerResponse serverResponse) {
        P44Data p44Data = p44DataParser.parse(completeResponse.getP44());
        if (p44Data == null) {
            return;
        }

        if (p44Data.getPreAuthID() != null && !p44Data.getPreAuthID().equals("")) {
            completeServerRequest.setPreAuthCode(p44Data.getPreAuthID());
        }
        if (p44Data.getCardToken() != null && !p44Data.getCardToken().equals("")) {
            completeServerRequest.setCardToken(p44Data.getCardToken());
        }
        if (p44Data.getCardOwnerID() != null && !p44Data.getCardOwnerID().equals("")) {
            completeServerRequest.setCardOwnerID(p44Data.getCardOwnerID());
        }
        if (p44Data.getResponseText() != null && !p44Data.getResponseText().equals("")) {
            ((AcquirerResponse) serverResponse).setResponseText(p44Data.getResponseText());
        }
    }

    /**
     * Compares the stored request id with the response echo data as longs. For example, stored id
     * 42 with echo data 42 passes and returns the request, while echo data 43 throws. A missing
     * request or a data-access failure also throws, each with a rollback message.
     */
    protected ServerRequest getServerRequest(CompleteResponse response) throws TransactionCompletionException {
        ServerRequest serverRequest = null;
        try {
            serverRequest = dataStore.getTransactionInScope("myntsdi").getRequest();
            if (serverRequest == null) {
                throw new TransactionCompletionException("Original server request is null, rollback required");
            }

            long id = serverRequest.getId();
            if (id != (response.getEchoData()).longValue()) {
                throw new TransactionCompletionException("ServerRequestId=" + serverRequest.getId() + " and EchoData=" + response.getEchoData()
                        + ", Rollback required");

            }
        } catch (DataAccessException dae) {
            throw new TransactionCompletionException("Could not find original request in datastore, rollback required", dae);
        }
        return serverRequest;
    }

    /**
     * Reconciles the request's card issuer with the issuer id in the response. With no masked PAN
     * nothing changes. A non-positive issuer id drops the track data unless the service is
     * "ManReversal" (compared case-insensitively), which continues to the comparison. When the ids
     * differ, e.g. stored issuer 3 and response issuer 5, the PAN is replaced by the masked PAN
     * and issuer 5 is looked up. If the lookup fails, the old issuer is kept, but when there was
     * no issuer before, the track data is dropped instead.
     */
    protected void setCardIssuer(CompleteResponse completeResponse, ServerRequest completeServerRequest) {
        if (completeResponse.getMaskedPan() == null) {
            LOG.info("No masked pan in the complete response");
            return;
        }

        int responseIssuerId = completeResponse.getIssuerId();
        if (responseIssuerId <= 0 && !completeServerRequest.getServiceName().equalsIgnoreCase("ManReversal")) {
            completeServerRequest.setTrackData(null);
            LOG.warn("Response contains no issuerId or issuerid is 0. Unable to verify/update/set CardIssuer");
            return;
        }

        // Reached with a positive issuer id, or with any id for "ManReversal"; the comparison
        // below then uses that id as is.
        CardIssuer currentCardIssuer = completeServerRequest.getTrackData().getCardIssuer();

        if (currentCardIssuer == null || currentCardIssuer.getAcquirerIssuerId() != responseIssuerId) {
            LOG.info((currentCardIssuer == null) ? ("TrackData contains no CardIssuer")
                    : ("CardIssuer from response does not match initial CardIssuer"));
            LOG.info("Setting pan and issuer from response. Issuer from response: " + responseIssuerId);

            completeServerRequest.getTrackData().setPan(completeResponse.getMaskedPan());

            CardIssuer responseCardIssuer = CardUtils.getCardIssuer(completeResponse.getMaskedPan(), responseIssuerId, dataStore);
            if (responseCardIssuer != null) {
                completeServerRequest.getTrackData().setCardIssuer(responseCardIssuer);
            } else {
                LOG.warn("Could not find CardIssuer for issuerid " + responseIssuerId + " and pan " + completeResponse.getMaskedPan()
                        + ". Unable to update issuer.");
                if (currentCardIssuer == null) {
                    LOG.debug("Setting trackdata to null");
                    completeServerRequest.setTrackData(null);
                }
            }
        }
    }

    /**
     * Yields null when the extension data, its loyalty track or the track's PAN is null.
     */
    private String getLoyaltyPan(CardExtensionData cardExtensionData) {

        return Optional.ofNullable(cardExtensionData)
                .map(CardExtensionData::getLoyaltyCardTrack)
                .map(Track::getPan)
                .orElse(null);

    }

    /**
     * Stores the merged request, response and additional data on the in-scope transaction, or on a
     * new one if none is in scope, and marks it completed. The transaction timestamp is copied in
     * milliseconds from the response time when present. Approval is true only for STATUS_OK. A
     * data-access failure while reading or saving becomes TransactionCompletionException.
     */
    protected Transaction updateTransaction(ServerRequest completeServerRequest, ServerResponse serverResponse,
            AdditionalTransactionData additionalTransactionData, CompleteResponse response, CardExtensionData cardExtensionData) throws TransactionCompletionException {
        try {
            Transaction transaction = dataStore.getTransactionInScope("myntsdi");
            if (transaction == null) {
                transaction = new Transaction();
            }
            if (response.getTransactionDateTime() != null) {
                completeServerRequest.setTimeStamp(response.getTransactionDateTime().getTime());
            }

            // Must precede the loyalty check below, because handleLoyalty is what puts the loyalty
            // PAN on the request.
            completeServerRequest =  handleSpecialCardTypes(cardExtensionData, completeServerRequest);

            transaction.setRequest(completeServerRequest);
            transaction.setResponse(serverResponse);
            transaction.setAdditionalTransactionData(additionalTransactionData);

            if (response.getTransactionStatus() == TransactionStatus.STATUS_OK) {
                transaction.setApproved(true);
            } else {
                transaction.setApproved(false);
            }

            // The flag is only ever set to true here, so a transaction already flagged keeps the
            // flag after an unapproved response.
            if(response.getTransactionStatus() == TransactionStatus.STATUS_OK
                    && completeServerRequest.getLoyaltyPan() != null){
                transaction.setloyaltyCardUsed(true);
                }


            transaction.setCompleted(true);
            dataStore.save(transaction);
            return transaction;
        } catch (DataAccessException dae) {
            throw new TransactionCompletionException("Failed to save complete transaction", dae);
        }
    }

    /**
     * Any exception from the receipt handler, checked or not, is wrapped, and the transaction it
     * returns is saved. Both failure paths carry the same rollback message.
     */
    private void createReceipt(CompleteResponse completeResponse, Transaction transaction) throws TransactionCompletionException {
        try {
            transaction = receiptHandler.createReceipt(transaction, completeResponse);
        } catch (Exception e) {
            throw new TransactionCompletionException("Could not update transaction with receipt data, rollback required", e);
        }      
        try {
            dataStore.save(transaction);
        } catch (DataAccessException dae) {
            throw new TransactionCompletionException("Could not update transaction with receipt data, rollback required", dae);
        }
    }

    /**
     * Only STATUS_OK and STATUS_ERR_BBS_REJECTED derive the method from the terminal code; every
     * other status gives NOT_AUTHORIZED. A "Return" service overrides a derived method with
     * REFUND. The entity is "M" for voice auth and "1" for any method other than ONLINE, which
     * includes REFUND. For ONLINE it is the host responder code parsed from p48, or "_" when p48
     * fails to parse or has no code. For example, status OK, code 0x31 and a non-"Return" service
     * give ONLINE with the p48 responder code.
     */
    private void addAuthorisationMethodAndEntity(CompleteResponse response, AdditionalTransactionData addTransData, Transaction transaction)
            throws TransactionCompletionException {
        String serviceName = transaction.getRequest().getServiceName();
        AuthorizationMethod authMethod = null;
        // Authorisation Method
        if (TransactionStatus.STATUS_OK == response.getTransactionStatus()
                || TransactionStatus.STATUS_ERR_BBS_REJECTED == response.getTransactionStatus()) {
            char terminalAuthMethod = response.getAuthorizationMethod().getValue();
            switch (terminalAuthMethod) {
                case 0x32:
                    // The same terminal code yields FORCED_OFFLINE instead of OFFLINE when the
                    // stored request asked for forced offline.
                    if (transaction.getRequest().getForceOffline()) {
                        authMethod = AuthorizationMethod.FORCED_OFFLINE;
                    } else {
                        authMethod = AuthorizationMethod.OFFLINE;
                    }

                    break;
                case 0x31:
                    authMethod = AuthorizationMethod.ONLINE;
                    break;
                case 0x34:
                    authMethod = AuthorizationMethod.VOICE_AUTH;
                    break;
                case 0x2D:
                case 0x35:
                    authMethod = AuthorizationMethod.NOT_AUTHORIZED;
                    break;
                // An unrecognised code throws, which aborts completion before the transaction is
                // saved.
                default:
                    throw new TransactionCompletionException("Unknown terminal authorization method: " + terminalAuthMethod);
            }
            if (serviceName.equals("Return")) {
                authMethod = AuthorizationMethod.REFUND;
            }
        } else {
            authMethod = AuthorizationMethod.NOT_AUTHORIZED;
        }

        // Authorising Entity
        addTransData.setAuthorisationMethod(authMethod.toString());
        AdditionalData additionalData = getAdditionalData(response);
        String entity = "_";


        if (authMethod == AuthorizationMethod.VOICE_AUTH) {
            entity = "M";
        } else if (authMethod != AuthorizationMethod.ONLINE) {
            entity = "1";
        } else if (additionalData != null && additionalData.getHostResponderCode() != null) {
            entity = additionalData.getHostResponderCode().toString();
        }
        addTransData.setAuthorisingEntity(entity);
    }

    private void addIDMethod(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getIdMethod() != null) {
            addTransData.setVerificationMethod(String.valueOf(response.getIdMethod().getValue()));
        }
    }

    /**
     * Only the second character of the response's POS entry mode string decides the result, so the
     * string needs at least two characters. For example, a second character 0x35 gives CHIP. A
     * value of 0x32 gives mag stripe or, when the response flags fallback, fallback to mag stripe.
     * A value of 0x37 is refined by the response entry mode: "K" gives ICC contactless, "L" gives
     * MSD contactless (both case-insensitive), and anything else, including null, gives NFC.
     */
    private void addPosEntryMode(CompleteResponse response, AdditionalTransactionData addTransData) throws TransactionCompletionException {
        if (response.getPosEntryMode() != null) {
            String entryMode = null;
            char[] modes = response.getPosEntryMode().toCharArray();
            switch (modes[1]) {
                case 0x31:
                    entryMode = PosEntryMode.KEY_ENTRY.toString();
                    break;
                case 0x32:
                    if (response.isFallback()) {
                        entryMode = PosEntryMode.FALLBACK_TO_MAG_STRIPE.toString();
                    } else {
                        entryMode = PosEntryMode.MAG_STRIPE.toString();
                    }
                    break;
                case 0x35:
                    entryMode = PosEntryMode.CHIP.toString();
                    break;
                case 0x37:
                    if(response.getEntryMode() != null && response.getEntryMode().equalsIgnoreCase("K")){
                        entryMode = PosEntryMode.ICC_CONTACTLESS.toString();
                    } else if (response.getEntryMode() != null && response.getEntryMode().equalsIgnoreCase("L")) {
                        entryMode = PosEntryMode.MSD_CONTACTLESS.toString();
                    }
                    else {
                        entryMode = PosEntryMode.NFC.toString();
                    }
                    
                    break;
                default:
                    throw new TransactionCompletionException("Unknown Pos entry mode; " + modes[1]);
            }
            addTransData.setPosEntryMode(entryMode);
        }
    }

    /**
     * A counter of 0 is treated as absent and leaves any earlier value.
     */
    private void addApplicationTransactionCounter(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getApplicationTransactionCounter() != 0) {
            addTransData.setAtc(String.valueOf(response.getApplicationTransactionCounter()));
        }
    }

    /**
     * -1 marks an absent PSN; 0 is a real value and is stored as "0".
     */
    private void addPanSequenceNumber(CompleteResponse response, AdditionalTransactionData addTransData) {
        LOG.trace("PSN: " + response.getPanSequenceNumber());
        if (response.getPanSequenceNumber() != -1) {
            addTransData.setPsn((String.valueOf(response.getPanSequenceNumber())));
        }
    }

    /**
     * Binary EMV fields are stored as upper-case hex, e.g. bytes {0x0A, 0xFF} become "0AFF"; the
     * status, verification-result and card-verification helpers below use the same conversion.
     */
    private void addApplicationCryptogram(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getApplicationCryptogram() != null) {
            addTransData.setCryptogram(String.valueOf(Hex.encodeHex(response.getApplicationCryptogram())).toUpperCase());
        }
    }

    private void addTransactionStatusInformation(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getTransactionStatusInformation() != null) {
            addTransData.setTransactionStatusInformation(String.valueOf(Hex.encodeHex(response.getTransactionStatusInformation())).toUpperCase());
        }
    }

    private void addTerminalVerificationResults(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getTerminalVerificationResults() != null) {
            addTransData.setTerminalVerificationResults(String.valueOf(Hex.encodeHex(response.getTerminalVerificationResults())).toUpperCase());
        }
    }

    private void addPaymentApplicationName(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getPayementApplicationLabel() != null) {
            addTransData.setCardProductName(response.getPayementApplicationLabel());
        }
    }

    private void addApplicationID(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getApplicationId() != null) {
            addTransData.setAid(response.getApplicationId().toUpperCase());
        }
    }

    /**
     * Nothing is written when p48 fails to parse, even with the unique-P37 flag on. With the flag
     * on, transaction id 12345 gives "000000012345".
     */
    private void addRetrievalReferenceCode(CompleteResponse response, AdditionalTransactionData addTransData) {
        AdditionalData additionalData = getAdditionalData(response);
        if (additionalData != null) {
            if (!uniqueP37Enabled) {
                addTransData.setRetrievalReferenceNumber(additionalData.getRetrievalReferenceNumber());
            } else {
                addTransData.setRetrievalReferenceNumber(StringUtils.leftPad(String.valueOf(response.getTransactionId()), 12, '0'));
            }
        }
    }

    private void addApplicationEffectiveDate(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getApplicationEffectiveDate() != null) {
            addTransData.setAed(response.getApplicationEffectiveDate().toUpperCase());
        }
    }

    /**
     * Id 0 is skipped. Otherwise the id is left-padded with zeros to 12 characters, e.g. 987 gives
     * "000000000987"; an id longer than 12 digits is kept whole, since leftPad never truncates.
     */
    private void addTransactionId(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getTransactionId() != 0) {
            addTransData.setTransactionId(StringUtils.leftPad(String.valueOf(response.getTransactionId()), 12, '0'));
        }
    }
    
    /**
     * Unlike its neighbours this writes unconditionally, so a null account option clears an
     * earlier value.
     */
    private void addAccountType(CompleteResponse completeResponse, AdditionalTransactionData addTransData) {
        addTransData.setAccountType(completeResponse.getAccountOption());
    }

    /**
     * A zero register value is treated as absent.
     */
    private void addLastOnlineATCRegister(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getLoar() != 0) {
            addTransData.setLoar(response.getLoar());
        }

    }

    private void addCardVerificationResult(CompleteResponse response, AdditionalTransactionData addTransData) {
        if (response.getCardVerificationResult() != null) {
            addTransData.setCardVerificationResult(String.valueOf(Hex.encodeHex(response.getCardVerificationResult())).toUpperCase());
        }
    }

    /**
     * A mileage of 0 is stored as null, clearing any earlier value; 120500 is stored as "120500".
     */
    private void addMileage(CompleteResponse response, AdditionalTransactionData addTransData) {
        AdditionalData additionalData = getAdditionalData(response);
        if (additionalData != null) {
            addTransData.setMileage(additionalData.getMileage() == 0 ? null : String.valueOf(additionalData.getMileage()));
        }
    }

    /**
     * Copied as is, including null, whenever p48 parses.
     */
    private void addVehicleId(CompleteResponse response, AdditionalTransactionData addTransData) {
        AdditionalData additionalData = getAdditionalData(response);
        if (additionalData != null) {
            addTransData.setVehicleId(additionalData.getVehicleId());
        }
    }


    /**
     * Leaves the loyalty card number unchanged when no loyalty PAN is available.
     */
    private void addLoyaltyPan(AdditionalTransactionData addTransData, CardExtensionData cardExtensionData) {

        Optional.ofNullable(getLoyaltyPan(cardExtensionData)).ifPresent(
                loyaltyPan -> {
                    LOG.debug("Adding loyalty card number : " + loyaltyPan + " to additional transaction data");
                    addTransData.setLoyaltyCardNo(loyaltyPan);
                }
        );


    }

    /**
     * Parses p48 afresh on each call; one response is parsed separately for the retrieval
     * reference, mileage, vehicle id and authorising entity. A parse failure is logged and returns
     * null, which those callers treat as no additional data.
     */
    private AdditionalData getAdditionalData(CompleteResponse response) {
        try {
            byte p48[] = response.getP48();

            AdditionalData additionalData = additionalDataFormatter.parse(p48);
            return additionalData;
        } catch (AdditionalDataException e) {
            LOG.warn("Unable to parse additional data");
        }
        return null;
    }

    /**
     * Mutates and returns the same request. The loyalty PAN is applied whenever extension data
     * exists, even without a vehicle track. With a vehicle track, a vehicle card of type
     * VEHICLE_WITH_PIN_AND_PAYMENT replaces the track data with the vehicle track. Otherwise a
     * payment definition of type PAYMENT_NO_PIN uses the payment track. In all other cases the
     * existing track data stays.
     */
    private ServerRequest handleSpecialCardTypes(CardExtensionData cardExtensionData, ServerRequest serverRequest) {


        if (cardExtensionData != null) {
            Track vehicleTrack = cardExtensionData.getVehicleCardTrack();
            Track paymentTrack = cardExtensionData.getPaymentCardTrack();
            Track loyaltyTrack = cardExtensionData.getLoyaltyCardTrack();

            handleLoyalty(loyaltyTrack, serverRequest);

            if (vehicleTrack == null) {
                return serverRequest;
            }

            if (cardExtensionData.getVehicleCardTypeDefinition().getCardType() == CardType.VEHICLE_WITH_PIN_AND_PAYMENT) {
                serverRequest.setTrackData(vehicleTrack);
            }
            else if (cardExtensionData.getPaymentCardTypeDefinition().getCardType() == CardType.PAYMENT_NO_PIN) {
                serverRequest.setTrackData(paymentTrack);
            }

        }

            return serverRequest;
        }

    /**
     * Sets the request's loyalty PAN only when both the track and its PAN are non-null.
     */
    private void handleLoyalty(Track loyaltyTrack, ServerRequest serverRequest)
    {
        Optional.ofNullable(loyaltyTrack).map(Track::getPan).ifPresent(

                loyaltyPan ->
                {    LOG.debug("Loyalty PAN : " + loyaltyPan + " Added to ServerRequest");
                    serverRequest.setLoyaltyPan(loyaltyPan);
                }
        );

    }

}
