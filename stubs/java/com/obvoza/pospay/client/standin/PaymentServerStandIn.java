package com.obvoza.pospay.client.standin;

import com.obvoza.pospay.client.data.P44Data;
import com.obvoza.pospay.client.data.P44DataParser;
import com.obvoza.pospay.client.servercommunication.sdi.SDIMessageFormatter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import no.pospay.common.additionaldata.AdditionalData;
import no.pospay.common.additionaldata.AdditionalDataFormatHandler;
import no.pospay.common.additionaldata.exceptions.AdditionalDataException;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the payment server (the PosPay transaction server), for running the client without
 * the real one. It takes SDI messages over HTTP as PcsChannel sends them (POST, body the Base64 of
 * one message, merchant and terminal id as headers) and answers each from its content:
 * <ul>
 * <li>a PAN failing the Luhn check: 14; an expired card: 54;</li>
 * <li>an amount over 1 000 000 minor units, or a debit over the card's balance: 51; over 500 000:
 * 01 (refer to the card issuer, for voice authorization);</li>
 * <li>else 00, with an auth code computed from STAN and amount;</li>
 * <li>balances per PAN (a card starts with 1 000 000), moved by approved debits and credits and
 * returned in field 54 of a balance inquiry;</li>
 * <li>the approved transactions are kept, so a reversal finds its original by RRN (field 37) and a
 * pre-auth adjust, close or delete by the pre-auth id in P44 (else 25); an approved
 * pre-authorization gets its pre-auth id in P44;</li>
 * <li>the reply's P48 is the request's P48, parsed and written back with a host responder code;</li>
 * <li>a ping is answered 00 and carries the pending request type given with {@code --pending TYPE}
 * until it has been sent once.</li>
 * </ul>
 * Start: {@code PaymentServerStandIn [port] [--pending TYPE]}, port 9530 by default; it listens on
 * the loopback address only, at path /sdi.
 */
public final class PaymentServerStandIn {

    private static final Logger LOG = LoggerFactory.getLogger(PaymentServerStandIn.class);

    private static final int DEFAULT_PORT = 9530;

    private static final long FUNDS_LIMIT = 1_000_000;
    private static final long REFERRAL_LIMIT = 500_000;
    private static final long START_BALANCE = 1_000_000;

    private static final String APPROVED = "00";
    private static final String REFER = "01";
    private static final String INVALID_CARD = "14";
    private static final String ORIGINAL_NOT_FOUND = "25";
    private static final String INSUFFICIENT_FUNDS = "51";
    private static final String EXPIRED_CARD = "54";

    private static final Map<String, String> RESPONSE_TEXTS = Map.of(
            APPROVED, "APPROVED",
            REFER, "CALL ISSUER",
            INVALID_CARD, "INVALID CARD NUMBER",
            ORIGINAL_NOT_FOUND, "ORIGINAL NOT FOUND",
            INSUFFICIENT_FUNDS, "INSUFFICIENT FUNDS",
            EXPIRED_CARD, "EXPIRED CARD");

    /** Who answered, as the client shows it for an online authorization: the host. */
    private static final char HOST_RESPONDER_CODE = 'H';

    /** P44 sub-fields (id, 2-digit length, value). */
    private static final int P44_PRE_AUTH_ID = 1;
    private static final int P44_RESPONSE_TEXT = 4;

    private final SDIMessageFormatter formatter = new SDIMessageFormatter();
    private final AdditionalDataFormatHandler additionalDataFormatHandler = new AdditionalDataFormatHandler();
    private final P44DataParser p44DataParser = new P44DataParser();

    private final Map<String, Long> balances = new HashMap<>();
    /** Approved transactions by RRN. */
    private final Map<String, Approved> approved = new HashMap<>();
    /** Open pre-authorizations by pre-auth id. */
    private final Map<String, Approved> preAuths = new HashMap<>();
    private long lastRrn;

    private String pendingType;

    private PaymentServerStandIn(String pendingType) {
        this.pendingType = pendingType;
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        String pending = null;
        for (int i = 0; i < args.length; i++) {
            if ("--pending".equals(args[i]) && i + 1 < args.length) {
                pending = args[++i];
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        PaymentServerStandIn standIn = new PaymentServerStandIn(pending);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The default executor runs one exchange at a time, so the kept state needs no locking.
        server.createContext("/sdi", standIn::handle);
        server.start();
        LOG.info("Payment server stand-in listening on http://localhost:{}/sdi{}", port,
                pending == null ? "" : ", pending request " + pending);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "POST only");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim();
            ISOMsg request = formatter.parse(Base64.getMimeDecoder().decode(body));
            LOG.info("Merchant {} terminal {}: {}", exchange.getRequestHeaders().getFirst("X-Merchant-Id"),
                    exchange.getRequestHeaders().getFirst("X-Terminal-Id"), describe(request));
            ISOMsg answer = answer(request);
            LOG.info("Answer: {}", describe(answer));
            reply(exchange, 200, Base64.getEncoder().encodeToString(formatter.format(answer)) + "\n");
        } catch (ISOException | IllegalArgumentException e) {
            LOG.warn("Bad request: {}", e.getMessage());
            reply(exchange, 400, e.getMessage() + "\n");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ISOMsg answer(ISOMsg request) {
        ISOMsg reply = new ISOMsg();
        reply.setMTI(String.format("%04d", Integer.parseInt(request.getMTI()) + 10));
        for (int field : new int[]{3, 4, 11, 12, 13, 41, 42, 49}) {
            reply.set(field, request.getString(field));
        }
        if ("0800".equals(request.getMTI())) {
            reply.set(39, APPROVED);
            if (pendingType != null) {
                reply.set(48, pendingType);
                pendingType = null;
            }
            return reply;
        }

        String processingCode = request.hasField(3) ? request.getString(3).substring(0, 2) : "00";
        String preAuthId = preAuthId(request);
        String rrn = rrn(request);
        Approved original = null;
        String responseCode;
        if ("0400".equals(request.getMTI())) {
            // A pre-auth delete names its pre-authorization in P44, a reversal its original by RRN.
            original = "30".equals(processingCode) && preAuthId != null ? preAuths.get(preAuthId) : approved.get(rrn);
            responseCode = original == null ? ORIGINAL_NOT_FOUND : APPROVED;
        } else if (preAuthId != null && ("0100".equals(request.getMTI()) || "0200".equals(request.getMTI()))) {
            // Adjust (0100/02) or close (0200/00) of a pre-authorization.
            original = preAuths.get(preAuthId);
            responseCode = original == null ? ORIGINAL_NOT_FOUND : check(request, original.pan, processingCode);
        } else {
            responseCode = check(request, request.getString(2), processingCode);
        }

        if (APPROVED.equals(responseCode)) {
            approve(request, reply, processingCode, rrn, preAuthId, original);
        }
        reply.set(37, rrn);
        reply.set(39, responseCode);
        reply.set(44, p44(reply.getString(44), responseCode));
        if (request.hasField(48)) {
            reply.set(48, p48(request.getString(48)));
        }
        return reply;
    }

    /**
     * The checks every authorization passes: card number, expiry, then the amount limits. An
     * advice (0220) reports a transaction already settled, so only the card is checked.
     */
    private String check(ISOMsg request, String pan, String processingCode) {
        if (pan != null && !luhn(pan)) {
            return INVALID_CARD;
        }
        if (request.hasField(14) && expired(request.getString(14))) {
            return EXPIRED_CARD;
        }
        if ("0220".equals(request.getMTI())) {
            return APPROVED;
        }
        long amount = amount(request);
        if (amount > FUNDS_LIMIT || (isDebit(processingCode) && pan != null && amount > balance(pan))) {
            return INSUFFICIENT_FUNDS;
        }
        if (amount > REFERRAL_LIMIT) {
            return REFER;
        }
        return APPROVED;
    }

    private void approve(ISOMsg request, ISOMsg reply, String processingCode, String rrn, String preAuthId,
                         Approved original) {
        String mti = request.getMTI();
        if ("0400".equals(mti)) {
            // Reversal or pre-auth delete: the original goes, and so does what it did to the balance.
            approved.remove(original.rrn);
            preAuths.remove(original.preAuthId);
            if (original.pan != null) {
                balances.put(original.pan, balance(original.pan) - original.balanceChange);
            }
            reply.set(38, original.authCode);
            return;
        }

        String authCode = String.format("%06d", (Long.parseLong(request.getString(11)) * 7919 + amount(request)) % 1_000_000);
        reply.set(38, authCode);
        String pan = original != null ? original.pan : request.getString(2);
        Approved transaction = new Approved(rrn, pan, authCode, amount(request));

        if ("0100".equals(mti) && original != null) {
            // Pre-auth adjust: the pre-authorization now holds the new amount.
            original.amount = transaction.amount;
            original.authCode = authCode;
            reply.set(44, p44Field(P44_PRE_AUTH_ID, original.preAuthId));
            return;
        }
        if ("0100".equals(mti)) {
            transaction.preAuthId = "PA" + rrn;
            preAuths.put(transaction.preAuthId, transaction);
            reply.set(44, p44Field(P44_PRE_AUTH_ID, transaction.preAuthId));
        } else if (original != null) {
            // Pre-auth close: the pre-authorization ends in the purchase just approved.
            preAuths.remove(preAuthId);
            approved.remove(original.rrn);
        }
        if (pan != null) {
            if ("31".equals(processingCode)) {
                reply.set(54, String.valueOf(balance(pan)));
            } else if (isDebit(processingCode)) {
                transaction.balanceChange = -transaction.amount;
            } else if ("20".equals(processingCode) || "21".equals(processingCode)) {
                transaction.balanceChange = transaction.amount;
            }
            // An advice may debit beyond the balance; the balance stays at 0 then.
            long newBalance = Math.max(0, balance(pan) + transaction.balanceChange);
            transaction.balanceChange = newBalance - balance(pan);
            balances.put(pan, newBalance);
        }
        approved.put(rrn, transaction);
    }

    /** Purchase (also close pre-auth and late debit), withdrawal and purchase with cashback. */
    private static boolean isDebit(String processingCode) {
        return "00".equals(processingCode) || "01".equals(processingCode) || "09".equals(processingCode);
    }

    private long balance(String pan) {
        return balances.getOrDefault(pan, START_BALANCE);
    }

    private static long amount(ISOMsg request) {
        return request.hasField(4) ? Long.parseLong(request.getString(4)) : 0;
    }

    /**
     * The request's RRN (field 37, else the one in P48); a request without one gets the next of
     * the server's own, the date (field 13) and a running number.
     */
    private String rrn(ISOMsg request) {
        if (request.hasField(37) && !request.getString(37).trim().isEmpty()) {
            return request.getString(37).trim();
        }
        if (request.hasField(48)) {
            try {
                String rrn = additionalDataFormatHandler.parse(request.getString(48)
                        .getBytes(StandardCharsets.ISO_8859_1)).getRetrievalReferenceNumber();
                if (rrn != null && !rrn.isEmpty()) {
                    return rrn;
                }
            } catch (AdditionalDataException e) {
                LOG.warn("Unreadable P48: {}", e.getMessage());
            }
        }
        lastRrn++;
        String date = request.hasField(13) ? request.getString(13) : "0000";
        return date + String.format("%08d", lastRrn);
    }

    private String preAuthId(ISOMsg request) {
        P44Data p44Data = p44DataParser.parse(request.getString(44));
        if (p44Data == null || p44Data.getPreAuthID() == null || p44Data.getPreAuthID().isEmpty()) {
            return null;
        }
        return p44Data.getPreAuthID();
    }

    /** The request's P48, read and written back with this host as the responder. */
    private String p48(String requestP48) {
        try {
            AdditionalData data = additionalDataFormatHandler.parse(requestP48.getBytes(StandardCharsets.ISO_8859_1));
            data.setHostResponderCode(HOST_RESPONDER_CODE);
            return new String(additionalDataFormatHandler.format(data), StandardCharsets.ISO_8859_1);
        } catch (AdditionalDataException e) {
            LOG.warn("Unreadable P48 is not answered: {}", e.getMessage());
            return null;
        }
    }

    /** The reply's P44: what the approval set (the pre-auth id), then the response text. */
    private static String p44(String p44, String responseCode) {
        return (p44 == null ? "" : p44) + p44Field(P44_RESPONSE_TEXT, RESPONSE_TEXTS.get(responseCode));
    }

    private static String p44Field(int id, String value) {
        return String.format("%02d%02d", id, value.length()) + value;
    }

    private static boolean luhn(String pan) {
        if (!pan.matches("\\d{2,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** A card is valid to the end of its expiry month (YYMM); an unreadable date counts as expired. */
    private static boolean expired(String expiry) {
        try {
            return YearMonth.parse(expiry, DateTimeFormatter.ofPattern("uuMM")).isBefore(YearMonth.now());
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** One line for the log, with the PAN masked. */
    private static String describe(ISOMsg message) {
        StringBuilder text = new StringBuilder(message.getMTI());
        for (int field : new int[]{2, 3, 4, 11, 14, 37, 38, 39, 44, 48, 54}) {
            if (message.hasField(field)) {
                String value = message.getString(field);
                if (field == 2 && value.length() > 10) {
                    value = value.substring(0, 6) + "******" + value.substring(value.length() - 4);
                }
                text.append(' ').append(field).append('=').append(value);
            }
        }
        return text.toString();
    }

    /** An approved transaction or an open pre-authorization. */
    private static final class Approved {

        private final String rrn;
        private final String pan;
        private String authCode;
        private long amount;
        private String preAuthId;
        /** What the transaction did to the card's balance, undone by its reversal. */
        private long balanceChange;

        private Approved(String rrn, String pan, String authCode, long amount) {
            this.rrn = rrn;
            this.pan = pan;
            this.authCode = authCode;
            this.amount = amount;
        }
    }
}
