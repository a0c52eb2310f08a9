package com.obvoza.pospay.client.servercommunication;

import com.obvoza.pospay.client.commons.additionaldata.AdditionalDataVersion;
import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.P44Data;
import com.obvoza.pospay.client.data.P44DataParser;
import com.obvoza.pospay.client.data.PendingRequestHelper;
import com.obvoza.pospay.client.data.model.AcquirerResponse;
import com.obvoza.pospay.client.data.model.AdditionalDataRequest;
import com.obvoza.pospay.client.data.model.AdditionalDataResponse;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.data.model.PendingRequest;
import com.obvoza.pospay.client.data.model.PingRequest;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.ServerResponse;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.exceptions.CommunicationException;
import com.obvoza.pospay.client.servercommunication.sdi.SDIMessageFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Set;

import no.pospay.common.additionaldata.AdditionalData;
import no.pospay.common.additionaldata.AdditionalDataFormatHandler;
import no.pospay.common.additionaldata.exceptions.AdditionalDataException;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The client's own link to the PosPay transaction server (the terminal reaches it through its
 * tunnel instead). Each exchange is {@link #prepare()}, then the call, then {@link #finish()};
 * every call is one SDI message posted through this bean's own {@link PcsChannel}.
 */
@Component
public class ServerAccess {

    private static final Logger LOG = LoggerFactory.getLogger(ServerAccess.class);

    private static final String APPROVED = "00";

    /** Status codes as the terminal reports them (TransactionStatus): OK, and rejected by the host. */
    private static final int STATUS_OK = 0;
    private static final int STATUS_REJECTED = 7;

    /** Amount types of a ServerRequest: the total, and the loyalty cash amount. */
    private static final int AMOUNT_TOTAL = 0;
    private static final int AMOUNT_LOYALTY_CASH = 6;

    private static final String PROCESSING_CODE_BALANCE = "31";

    /** The ping answer names only the type of a pending request, no id of the server's. */
    private static final long NO_REFERENCE = -1L;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMdd");

    @Autowired
    @Qualifier("httpSdiServerChannel")
    private PcsChannel serverChannel;

    @Autowired
    private SDIMessageFormatter messageFormatter;

    @Autowired
    private DataStore dataStore;

    @Autowired
    private PendingRequestHelper pendingRequestHelper;

    @Autowired
    private P44DataParser p44DataParser;

    @Autowired
    private AdditionalDataFormatHandler additionalDataFormatHandler;

    @Autowired
    private AdditionalDataVersion additionalDataVersion;

    /**
     * Set by prepare and cleared by finish or by a failed exchange. The exchanges themselves do
     * not check it.
     */
    private boolean online;

    /** The last STAN this client gave a message of its own (1..999999, then around again). */
    private int stan;

    /**
     * Readies the link for the exchanges that follow; the link counts as online until
     * {@link #finish()} or a failed exchange.
     */
    public synchronized void prepare() {
        serverChannel.reset();
        online = true;
        LOG.debug("Server access prepared");
    }

    public synchronized boolean isOnline() {
        return online;
    }

    /**
     * Ends the exchanges begun with {@link #prepare()}.
     */
    public synchronized void finish() {
        try {
            serverChannel.close();
        } catch (IOException e) {
            LOG.warn("Failed to close the server channel", e);
        }
        online = false;
        LOG.debug("Server access finished");
    }

    /**
     * Pings the server (0800). The answer may announce a pending request; it is stored, so the
     * next pending-request run finds it, and the stored request is set on the returned response.
     *
     * @param merchantId the request's merchant, 0 for the installation's own merchant
     */
    public synchronized ServerResponse ping(PingRequest pingRequest, int merchantId) throws TransactionException {
        Merchant merchant = getMerchant();
        int sender = merchantId(merchantId, merchant);
        // A ping always takes a fresh STAN. Unlike a request, it has nowhere to keep one for a
        // resend.
        ISOMsg request = createMessage("0800", nextStan(), sender, merchant.getTerminalId());
        ISOMsg reply;
        try {
            // Only the ping uses a timeout, the request's own; financial and advice exchanges pass
            // 0 and wait without limit. A failure here becomes TransactionFailedException, while
            // the other calls rethrow CommunicationException.
            reply = exchange(request, sender, merchant.getTerminalId(), pingRequest.getTimeout());
        } catch (CommunicationException e) {
            throw new TransactionFailedException("Server ping failed", e);
        }

        String responseCode = reply.getString(39);
        // A reply without field 39 gives a null code and is refused as well.
        if (!APPROVED.equals(responseCode)) {
            throw new TransactionRejectedException("Server refused the ping with response code " + responseCode);
        }
        ServerResponse response = new ServerResponse();
        // In a 0810, field 48 carries the type of a pending request, not additional data.
        if (reply.hasField(48)) {
            response.setPendingRequest(storePendingRequest(reply.getString(48)));
        }
        return response;
    }

    /**
     * Sends a financial request of the client's own (0200), e.g. a balance inquiry or a deposit
     * with a keyed-in card, and returns the server's decision. The request gets the STAN and the
     * authorization code; for a balance inquiry its total amount becomes the balance the server
     * reports, as for a balance done on the terminal. A refusal is a response code, not an
     * exception.
     *
     * @param merchantId the request's merchant, 0 for the installation's own merchant
     */
    public synchronized AcquirerResponse sendFinancialRequest(ServerRequest request, int merchantId)
            throws TransactionException, CommunicationException {
        Merchant merchant = getMerchant();
        int sender = merchantId(merchantId, merchant);
        ISOMsg message = createRequestMessage("0200", request, sender, merchant.getTerminalId());
        ISOMsg reply = exchange(message, sender, merchant.getTerminalId(), 0);

        String responseCode = reply.getString(39);
        boolean approved = APPROVED.equals(responseCode);
        AcquirerResponse response = new AcquirerResponse();
        // Every code other than "00" maps to status 7, including 25 and 51.
        response.setStatusCode(approved ? STATUS_OK : STATUS_REJECTED);
        response.setStatusText(approved ? "Approved" : "Declined");
        response.setResponseCode(responseCode);

        if (reply.hasField(38)) {
            // Field 38 is fixed-length alpha, so a shorter code comes back padded with spaces.
            request.setAuthCode(reply.getString(38).trim());
        }
        P44Data p44Data = p44DataParser.parse(reply.getString(44));
        // Only a non-empty response text is kept; otherwise the response has none.
        if (p44Data != null && p44Data.getResponseText() != null && !p44Data.getResponseText().isEmpty()) {
            response.setResponseText(p44Data.getResponseText());
        }
        // The check uses the processing code actually sent, e.g. "310000" gives "31". The balance
        // applies only when the request was approved and field 54 is present.
        if (approved && PROCESSING_CODE_BALANCE.equals(message.getString(3).substring(0, 2)) && reply.hasField(54)) {
            // The balance replaces the amounts, as CompleteResponseAdapter does for a balance
            // inquiry on the terminal.
            Set<Amount> amounts = request.getAmounts();
            // The request's set is cleared in place, so every other amount is dropped. Afterwards
            // it holds only type 0 with the balance, e.g. "000000012345" gives 12345.
            amounts.clear();
            amounts.add(new Amount(Integer.parseInt(reply.getString(54)), AMOUNT_TOTAL));
            request.setAmounts(amounts);
        }
        LOG.info("Server answered {} {} with response code {}", request.getServiceName(), request.getPosReference(),
                responseCode);
        return response;
    }

    /**
     * Reports a transaction settled offline (loyalty cash) to the server as a financial advice
     * (0220) with its additional data. Response code 25 means the server found no financial
     * transaction to match it with.
     */
    public synchronized AdditionalDataResponse sendAdditionalData(AdditionalDataRequest request, int merchantId)
            throws TransactionException, CommunicationException {
        Merchant merchant = getMerchant();
        int sender = merchantId(merchantId, merchant);
        ISOMsg message = createRequestMessage("0220", request, sender, merchant.getTerminalId());
        // Loyalty cash goes in field 54. Zero or a negative amount leaves field 54 out, while
        // field 4 still carries the total.
        int cashAmount = request.getAmountByType(request.getAmounts(), AMOUNT_LOYALTY_CASH);
        if (cashAmount > 0) {
            message.set(54, String.valueOf(cashAmount));
        }
        ISOMsg reply = exchange(message, sender, merchant.getTerminalId(), 0);

        String responseCode = reply.getString(39);
        boolean approved = APPROVED.equals(responseCode);
        AdditionalDataResponse response = new AdditionalDataResponse();
        response.setStatusCode(approved ? STATUS_OK : STATUS_REJECTED);
        response.setStatusText(approved ? "Accepted" : "Declined");
        response.setResponseCode(responseCode);
        P44Data p44Data = p44DataParser.parse(reply.getString(44));
        if (p44Data != null && p44Data.getResponseText() != null && !p44Data.getResponseText().isEmpty()) {
            response.setResponseText(p44Data.getResponseText());
        }
        return response;
    }

    /**
     * Posts one SDI message and reads the reply. A failure takes the link offline.
     */
    private ISOMsg exchange(ISOMsg request, int merchantId, int terminalId, int timeoutMillis)
            throws CommunicationException {
        try {
            // The message is formatted before the channel is touched, so a message that cannot be
            // written fails without a connection.
            byte[] requestData = messageFormatter.format(request);
            serverChannel.reset();
            serverChannel.setTimeout(timeoutMillis);
            // The body is a single Base64 line in ASCII, with no line break.
            serverChannel.getOutputStream().write(
                    Base64.getEncoder().encodeToString(requestData).getBytes(StandardCharsets.US_ASCII));
            serverChannel.preCommit(merchantId, terminalId);
            serverChannel.postCommit();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(serverChannel.getInputStream(), StandardCharsets.US_ASCII));
            // Only the first line of the reply is read.
            String line = reader.readLine();
            if (line == null || line.trim().isEmpty()) {
                throw new IOException("Empty answer from the payment server");
            }
            // The MIME decoder tolerates line breaks in the Base64 text.
            ISOMsg reply = messageFormatter.parse(Base64.getMimeDecoder().decode(line.trim()));
            LOG.debug("SDI {} STAN {} answered {} with response code {}", request.getMTI(), request.getString(11),
                    reply.getMTI(), reply.getString(39));
            return reply;
        } catch (IOException | ISOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Base64 that cannot be decoded. Any failure takes
            // the link offline, and only prepare sets it online again.
            online = false;
            throw new CommunicationException("Exchange with the payment server failed: " + e.getMessage(), e);
        }
    }

    /**
     * A request message built from a stored request: processing code, total amount, card, STAN
     * and the P48 additional data with the ECR's reference.
     */
    private ISOMsg createRequestMessage(String mti, ServerRequest request, int merchantId, int terminalId)
            throws TransactionException {
        // A request that is sent again keeps its STAN.
        if (request.getStan() == 0) {
            request.setStan(nextStan());
        }
        ISOMsg message = createMessage(mti, request.getStan(), merchantId, terminalId);
        try {
            // The processing code becomes two digits and "0000", e.g. "1" gives "010000" and "31"
            // gives "310000". A code above 99 gives more than six digits, and the formatter
            // rejects it.
            message.set(3, String.format("%02d", Integer.parseInt(request.getProcessingCode())) + "0000");
        } catch (NumberFormatException e) {
            throw new TransactionFailedException("Invalid processing code: " + request.getProcessingCode(), e);
        }
        // Field 4 carries only the type 0 amount; other amounts are not sent here.
        message.set(4, String.valueOf(request.getAmountByType(request.getAmounts(), AMOUNT_TOTAL)));
        Track track = request.getTrackData();
        if (track != null) {
            message.set(2, track.getPan());
            message.set(14, track.getExpireDate());
        }

        AdditionalData additionalData = new AdditionalData(additionalDataVersion.getSupportedVersion());
        additionalData.setTerminalId(terminalId);
        additionalData.setTerminalRef(request.getPosReference());
        additionalData.setShiftId(request.getShiftNum());
        if (request.getLoyaltyPan() != null) {
            additionalData.setBonusCardPan(request.getLoyaltyPan());
        }
        try {
            // ISO-8859-1 maps each byte to one character, and the formatter writes field 48 back
            // in the same charset, so the bytes pass through unchanged.
            message.set(48, new String(additionalDataFormatHandler.format(additionalData), StandardCharsets.ISO_8859_1));
        } catch (AdditionalDataException e) {
            throw new TransactionFailedException("Failed to build the additional data", e);
        }
        return message;
    }

    private ISOMsg createMessage(String mti, int messageStan, int merchantId, int terminalId) {
        ISOMsg message = new ISOMsg();
        message.setMTI(mti);
        // One timestamp feeds both fields, so time and date agree across midnight.
        LocalDateTime now = LocalDateTime.now();
        // The STAN is unpadded here; the formatter pads it to six digits.
        message.set(11, String.valueOf(messageStan));
        message.set(12, now.format(TIME));
        message.set(13, now.format(DATE));
        // The terminal id is padded to 8 digits, e.g. 1234 gives "00001234"; a terminal id of 9 or
        // more digits is rejected by the formatter. The merchant id is padded to 15 digits, which
        // any int fits.
        message.set(41, String.format("%08d", terminalId));
        message.set(42, String.format("%015d", merchantId));
        return message;
    }

    /**
     * Stores the pending request a ping announced (its server type as plain digits).
     */
    private PendingRequest storePendingRequest(String serverType) throws TransactionException {
        try {
            // Surrounding spaces are dropped, e.g. " 12 " gives type 12.
            int type = Integer.parseInt(serverType.trim());
            LOG.info("Server announced a pending request of type {}", type);
            return pendingRequestHelper.createPendingRequest(type, NO_REFERENCE, null);
        } catch (NumberFormatException e) {
            throw new TransactionFailedException("Invalid pending request type from the server: " + serverType, e);
        } catch (DataAccessException e) {
            throw new TransactionFailedException("Failed to store the pending request", e);
        }
    }

    private Merchant getMerchant() throws TransactionException {
        try {
            return dataStore.getMerchant();
        } catch (DataAccessException e) {
            throw new TransactionFailedException("Failed to get the merchant from the database", e);
        }
    }

    /**
     * Merchant id 0 means the request names none; the installation's own merchant is used then.
     */
    private int merchantId(int merchantId, Merchant merchant) {
        return merchantId != 0 ? merchantId : merchant.getMerchantId();
    }

    private int nextStan() {
        // The STAN runs 1..999999 and never 0, which on a request means no STAN yet: 0 gives 1,
        // 999998 gives 999999 and 999999 gives 1. Only synchronized methods call this.
        stan = stan % 999999 + 1;
        return stan;
    }
}
