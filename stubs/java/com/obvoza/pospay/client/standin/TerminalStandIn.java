package com.obvoza.pospay.client.standin;

import com.obvoza.pospay.client.data.P44Data;
import com.obvoza.pospay.client.data.P44DataParser;
import com.obvoza.pospay.client.servercommunication.sdi.SDIMessageFormatter;
import com.obvoza.pospay.client.telium.interfaceconstants.AuthorizationMethod;
import com.obvoza.pospay.client.telium.interfaceconstants.DataDumpType;
import com.obvoza.pospay.client.telium.interfaceconstants.IdMethod;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionStatus;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionType;
import com.obvoza.pospay.client.telium.terminal.event.TerminalEventCodes;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;
import com.obvoza.pospay.client.telium.tlv.TLVHelper;
import com.obvoza.pospay.client.telium.util.ByteHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.pospay.common.additionaldata.AdditionalData;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.tlv.TLVList;

/**
 * Stand-in for the Telium payment terminal, a plain program for running the client without the
 * device. It listens on a loopback port for the client's connection (one at a time), speaks the
 * frame of the terminal link (STX | LEN | TYPE | CODE | PAYLOAD, each frame answered with a bare
 * ACK) and answers every command the way the device does. It reads one card, given on its command
 * line; financial transactions go online through the client's tunnel (TYPE 8 frames) to the
 * payment server, and every answer is built from the request, the card and the server's reply.
 *
 * <pre>
 * java -cp "target/classes:target/lib/*" com.obvoza.pospay.client.standin.TerminalStandIn [port] [--pan PAN] [--expiry YYMM] [--cvm pin|signature|bypass] [--unknown COMMAND]
 * </pre>
 *
 * With {@code --unknown}, its software lacks that command (a ManisonConstants name without
 * MANCMD_, for example TRANSACTION) and answers it with the event UNKNOWN COMMAND (823).
 *
 * A transaction runs: card read (events, card data 2003), cardholder verification (PIN events, or
 * a signature checked by the ECR after approval: 2006 then 2064/2065), WAITING_FOR_ECR 2001 until
 * the ECR has sent its additional data (2053, its P48 goes into field 48) and Continue 2051, the
 * SDI exchange through the tunnel, and the complete response. A referral (01) calls for an auth
 * code (2054). Its software version makes the client use the new cancel response: status -3 with
 * TLV CANCEL_RESPONSE. Events are TLV (EVENT_ID, EVENT_TEXT), as the client's default
 * strictTLVEncoding expects. The issuer ids it reports come from the card issuers of the client's
 * reference data, the BIN table the terminal and the ECR share. Lines typed on its standard input
 * are the cardholder's keypad input, sent to the ECR as dialog input (2076) while a transaction
 * runs.
 */
public class TerminalStandIn {

    private static final int DEFAULT_PORT = 9520;
    /** A Luhn-valid Visa test card. */
    private static final String DEFAULT_PAN = "4111111111111111";

    private static final int STX = 0x02;
    private static final int ACK = ManisonConstants.ACK.getValue();
    private static final int NAK = ManisonConstants.NAK.getValue();
    private static final int CMD_RS = ManisonConstants.MAN_PACKET_CMD_RS.getValue();
    private static final int RSP_RS = ManisonConstants.MAN_PACKET_RSP_RS.getValue();
    private static final int CMD_TCP = ManisonConstants.MAN_PACKET_CMD_TCP.getValue();
    private static final int RSP_TCP = ManisonConstants.MAN_PACKET_RSP_TCP.getValue();

    /** Status codes of the answers to plain commands and of a complete response. */
    private static final int COMPLETE = 0;
    private static final int ACCEPTED = -1;
    private static final int REFUSED = -2;
    private static final int CANCEL_ANSWER = -3;

    /** From build 2120 on the client expects the new cancel response (ReadyState). */
    private static final String SOFTWARE_VERSION = "1.0.2150";
    private static final String MODEL = "Telium stand-in";
    /** The card issuers of the client's reference data (FileDataStore). */
    private static final String REFERENCE_DATA = "pospay-reference-data.properties";
    /** The currency the terminal is set up for: NOK, as the client's nb_NO locale. */
    private static final String CURRENCY = "578";
    /** The authorisation centre the terminal is set up to call on a referral. */
    private static final String VOICE_AUTH_PHONE = "+47 22 00 00 00";

    /** How long the cardholder takes to present the card and to enter the PIN. */
    private static final long CARD_MILLIS = 800;
    private static final long PIN_MILLIS = 3000;
    private static final long ECR_TIMEOUT_MILLIS = 120_000;
    private static final long TUNNEL_TIMEOUT_MILLIS = 60_000;
    private static final int RECEIVE_CHUNK = 512;
    private static final int DUMP_PIECE = 1024;
    private static final int LOG_LINES = 500;
    private static final int JOURNAL_SIZE = 100;

    private static final Set<Integer> SUPPORTED_TYPES = Set.of(TransactionType.PURCHASE.getValue(),
            TransactionType.CASH_WITHDRAWAL.getValue(), TransactionType.REVERSAL.getValue(),
            TransactionType.PURCHASE_WITH_CASHBACK.getValue(), TransactionType.REFUND.getValue(),
            TransactionType.PREAUTH.getValue(), TransactionType.BALANCE.getValue(),
            TransactionType.ADJUST_PREAUTH.getValue(), TransactionType.DELETE_PREAUTH.getValue(),
            TransactionType.CLOSE_PREAUTH.getValue(), TransactionType.LATE_DEBIT.getValue(),
            TransactionType.LATE_CREDIT.getValue(), TransactionType.RECURRING_PAYMENT_CARD_TOKEN.getValue());
    /** The transactions in which the cardholder is verified. */
    private static final Set<Integer> CVM_TYPES = Set.of(TransactionType.PURCHASE.getValue(),
            TransactionType.CASH_WITHDRAWAL.getValue(), TransactionType.PURCHASE_WITH_CASHBACK.getValue(),
            TransactionType.PREAUTH.getValue(), TransactionType.BALANCE.getValue());

    private static final Frame LINK_LOST = new Frame(-1, 0, new byte[0]);
    private static final DateTimeFormatter YYMM = DateTimeFormatter.ofPattern("yyMM");
    private static final String EXPIRY = "\\d\\d(0[1-9]|1[0-2])";

    private final int port;
    private final String pan;
    private final String expiry;
    private final boolean pinCvm;
    /** The cardholder skips the PIN on the terminal (--cvm bypass) and signs instead. */
    private final boolean pinBypass;
    private final SDIMessageFormatter formatter = new SDIMessageFormatter();
    private final TLVHelper tlvHelper = new TLVHelper();
    private final ByteHelper byteHelper = new ByteHelper();
    private final List<Issuer> issuers = loadIssuers();
    private final List<JournalEntry> journal = new ArrayList<>();
    private final Deque<String> logLines = new ArrayDeque<>();
    private int stan;
    /** Learned from the ECR's requests and additional data. */
    private String merchantId;
    private String terminalId;

    private final Object writeLock = new Object();
    private OutputStream out;
    private BlockingQueue<Frame> inbox;
    /** The card read while the PIN entry device is held open before the amount is known. */
    private Card pedCard;
    /** A transaction that came while the PIN entry device was opening: it runs once the PIN is in. */
    private Frame pedTransaction;
    private boolean openingPed;
    /** A transaction or card read runs: keypad input goes to the ECR. */
    private volatile boolean busy;
    /** The commands its software does not know. */
    private final List<Integer> unknownCommands = new ArrayList<>();

    TerminalStandIn(int port, String pan, String expiry, String cvm) {
        this.port = port;
        this.pan = pan;
        this.expiry = expiry;
        this.pinCvm = !"signature".equals(cvm);
        this.pinBypass = "bypass".equals(cvm);
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        String pan = DEFAULT_PAN;
        String expiry = YearMonth.now().plusYears(3).format(YYMM);
        String cvm = "pin";
        List<Integer> unknown = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--pan".equals(args[i]) && i + 1 < args.length) {
                pan = args[++i];
            } else if ("--expiry".equals(args[i]) && i + 1 < args.length) {
                expiry = args[++i];
            } else if ("--cvm".equals(args[i]) && i + 1 < args.length) {
                cvm = args[++i];
            } else if ("--unknown".equals(args[i]) && i + 1 < args.length) {
                unknown.add(ManisonConstants.valueOf("MANCMD_" + args[++i]).getValue());
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        if (!pan.matches("\\d{12,19}") || !expiry.matches(EXPIRY) || !cvm.matches("pin|signature|bypass")) {
            System.err.println("Usage: TerminalStandIn [port] [--pan PAN] [--expiry YYMM] [--cvm pin|signature|bypass] [--unknown COMMAND]");
            System.exit(2);
        }
        TerminalStandIn standIn = new TerminalStandIn(port, pan, expiry, cvm);
        standIn.unknownCommands.addAll(unknown);
        standIn.run();
    }

    void run() throws IOException {
        Thread keypad = new Thread(this::readKeypad, "keypad");
        keypad.setDaemon(true);
        keypad.start();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            Card card = newCard(pan, expiry, false);
            log("Terminal stand-in on port " + port + ": card " + mask(pan) + " expiry " + expiry + ", issuer "
                    + card.issuerId + " " + card.label + ", " + (pinBypass ? "PIN bypass" : pinCvm ? "PIN" : "signature"));
            while (true) {
                try (Socket socket = server.accept()) {
                    log("ECR connected from " + socket.getRemoteSocketAddress());
                    session(socket);
                } catch (IOException e) {
                    log("Link error: " + e.getMessage());
                }
                log("ECR disconnected");
            }
        }
    }

    // ---------------------------------------------------------------- the link

    /**
     * Serves one connection: a reader thread acknowledges and queues the frames, this thread
     * carries out the commands until the link is lost.
     */
    private void session(Socket socket) throws IOException {
        BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
        InputStream in = socket.getInputStream();
        synchronized (writeLock) {
            out = socket.getOutputStream();
        }
        inbox = frames;
        Thread reader = new Thread(() -> readFrames(in, frames), "terminal-reader");
        reader.setDaemon(true);
        reader.start();
        try {
            while (true) {
                Frame frame = next(0);
                try {
                    command(frame);
                } catch (LinkLost e) {
                    throw e;
                } catch (RuntimeException e) {
                    // A request the terminal cannot make sense of ends that request only.
                    log("Could not carry out " + describe(frame) + ": " + e);
                }
            }
        } catch (LinkLost e) {
            // The ECR went away; whatever ran is abandoned, as on the device.
        } finally {
            synchronized (writeLock) {
                out = null;
            }
            pedCard = null;
            pedTransaction = null;
            busy = false;
        }
    }

    private void readFrames(InputStream in, BlockingQueue<Frame> frames) {
        try {
            DataInputStream data = new DataInputStream(new BufferedInputStream(in));
            for (int b = data.read(); b >= 0; b = data.read()) {
                if (b == ACK) {
                    continue;
                }
                if (b != STX) {
                    log(b == NAK ? "The ECR rejected a frame (NAK)" : String.format("Skipping byte 0x%02X", b));
                    continue;
                }
                byte[] body = new byte[data.readUnsignedShort()];
                data.readFully(body);
                if (body.length < 3) {
                    write(new byte[]{(byte) NAK});
                    continue;
                }
                write(new byte[]{(byte) ACK});
                frames.add(new Frame(body[0] & 0xFF, (short) (((body[1] & 0xFF) << 8) | (body[2] & 0xFF)),
                        Arrays.copyOfRange(body, 3, body.length)));
            }
        } catch (IOException | LinkLost e) {
            // The connection ended.
        } finally {
            frames.add(LINK_LOST);
        }
    }

    /**
     * The next frame from the ECR, or null when none came within the time (0: wait for ever).
     */
    private Frame next(long millis) {
        try {
            Frame frame = millis <= 0 ? inbox.take() : inbox.poll(millis, TimeUnit.MILLISECONDS);
            if (frame == LINK_LOST) {
                // Kept in the queue, so every later wait sees the lost link as well.
                inbox.add(LINK_LOST);
                throw new LinkLost();
            }
            return frame;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LinkLost();
        }
    }

    /**
     * Waits for one of the given frames while the device is busy. A cancel is accepted (and ends
     * the work with Abort) only where the device can still stop; a properties request is answered
     * at any time; anything else is ignored.
     *
     * @return the frame, or null when none came within the time
     */
    private Frame await(int type, Set<Integer> codes, boolean cancellable, long millis) {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            Frame frame = next(left);
            if (frame == null) {
                return null;
            }
            if (frame.type == type && codes.contains(frame.code)) {
                return frame;
            }
            if (frame.type == CMD_RS && frame.code == ManisonConstants.MANCMD_CANCEL.getValue()) {
                log("Cancel from the ECR " + (cancellable ? "accepted" : "refused: the transaction is past that point"));
                answerCancel(cancellable);
                if (cancellable) {
                    throw new Abort(TransactionStatus.STATUS_ERR_USER_ABORT, "cancelled by the ECR");
                }
            } else if (frame.type == CMD_RS && frame.code == ManisonConstants.MANCMD_GET_PROPERTIES.getValue()) {
                sendProperties();
            } else if (openingPed && frame.type == CMD_RS && frame.code == ManisonConstants.MANCMD_TRANSACTION.getValue()) {
                log("Transaction kept until the PIN entry device is open");
                pedTransaction = frame;
            } else if (frame.type == CMD_RS && frame.code == ManisonConstants.MANCMD_CONTINUE.getValue()) {
                // With card extensions the ECR continues once it has taken the card data.
                log("Continue from the ECR: it has taken the card data");
            } else {
                log("Ignoring " + describe(frame) + " while busy");
            }
        }
        return null;
    }

    private void send(int type, int code, byte[] payload) {
        write(ByteBuffer.allocate(6 + payload.length).put((byte) STX).putShort((short) (3 + payload.length))
                .put((byte) type).putShort((short) code).put(payload).array());
    }

    private void write(byte[] bytes) {
        synchronized (writeLock) {
            if (out == null) {
                throw new LinkLost();
            }
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                throw new LinkLost();
            }
        }
    }

    private void answer(int status, TLVList tlv) {
        send(RSP_RS, status, tlv == null ? new byte[0] : tlv.pack());
    }

    private void answer(ManisonConstants status, TLVList tlv) {
        answer(status.getValue(), tlv);
    }

    private void answerCancel(boolean approved) {
        TLVList tlv = new TLVList();
        tlv.append(TLVTag.CANCEL_RESPONSE.getId(), byteHelper.getByteArray(approved ? 0L : 1L, TLVTag.CANCEL_RESPONSE.getSize()));
        text(tlv, TLVTag.TRANSACTION_STATUS_TEXT, approved ? "CANCELLED" : "CANNOT CANCEL NOW");
        answer(CANCEL_ANSWER, tlv);
    }

    private void event(int code, String text) {
        log("Event " + code + " " + text);
        TLVList tlv = new TLVList();
        tlvHelper.append(tlv, TLVTag.EVENT_ID, code);
        text(tlv, TLVTag.EVENT_TEXT, text);
        answer(ManisonConstants.MANCMD_TERMINAL_EVENTS, tlv);
    }

    // ---------------------------------------------------------------- commands

    private void command(Frame frame) {
        if (frame.type != CMD_RS) {
            log("Ignoring " + describe(frame) + ": nothing waits for it");
            return;
        }
        log("ECR: " + describe(frame));
        int code = frame.code;
        if (unknownCommands.contains(code)) {
            event(TerminalEventCodes.UNKNOWN_COMMAND, "UNKNOWN COMMAND");
        } else if (code == ManisonConstants.MANCMD_TRANSACTION.getValue()) {
            transaction(unpack(frame.payload));
        } else if (code == ManisonConstants.MANCMD_CANCEL.getValue()) {
            // Only a PIN entry device held open can be cancelled between transactions.
            log(pedCard != null ? "PIN entry device closed" : "Nothing to cancel");
            answerCancel(pedCard != null);
            pedCard = null;
        } else if (code == ManisonConstants.MANCMD_GET_PROPERTIES.getValue()) {
            sendProperties();
        } else if (code == ManisonConstants.MANCMD_GET_CARD_DATA.getValue()
                || code == ManisonConstants.MANCMD_GET_CARD_DATA_TOKEN.getValue()) {
            readCardData(code == ManisonConstants.MANCMD_GET_CARD_DATA_TOKEN.getValue()
                    || unpack(frame.payload).hasTag(TLVTag.CARD_TOKENS_REQUEST.getId()));
        } else if (code == ManisonConstants.MANCMD_STOP_READ_CARD_QUIETLY.getValue()) {
            log("Card reader stopped");
            answer(ACCEPTED, null);
        } else if (code == ManisonConstants.MANCMD_SEND_OFFLINES.getValue()) {
            // Every transaction of this terminal went online, so no offline one is stored.
            event(TerminalEventCodes.ALL_OFFLINES_SENT, "ALL OFFLINES SENT");
            answer(ACCEPTED, null);
        } else if (code == ManisonConstants.MANCMD_START_TMS_CONNECTION.getValue()) {
            tmsConnection();
        } else if (code == ManisonConstants.MANCMD_PING_SERVER.getValue()) {
            pingServer();
        } else if (code == ManisonConstants.MANCMD_DATA_DUMP.getValue()) {
            dataDump(unpack(frame.payload));
        } else {
            log("Ignoring " + describe(frame) + ": nothing waits for it");
        }
    }

    private void sendProperties() {
        TLVList tlv = new TLVList();
        if (merchantId != null) {
            text(tlv, TLVTag.MERCHANT_ID, merchantId);
        }
        if (terminalId != null) {
            text(tlv, TLVTag.TERMINAL_ID, terminalId);
        }
        tlvHelper.append(tlv, TLVTag.OFFLINE_COUNT, 0);
        tlvHelper.append(tlv, TLVTag.OFFLINE_AMOUNT, 0);
        tlvHelper.append(tlv, TLVTag.MOCKUP, true);
        text(tlv, TLVTag.CLESS_STATUS, "NOT SUPPORTED");
        text(tlv, TLVTag.MODEL, MODEL);
        text(tlv, TLVTag.SERIAL, "STANDIN-" + port);
        text(tlv, TLVTag.TERMINAL_DATE_TIME, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
        text(tlv, TLVTag.SOFTWARE_VERSION_NAME, SOFTWARE_VERSION);
        log("Properties sent");
        answer(ManisonConstants.MANCMD_PROPERTIES_REESPONSE, tlv);
    }

    /**
     * Reads the card for the ECR (card info, or the card's token), outside a transaction.
     */
    private void readCardData(boolean withToken) {
        busy = true;
        try {
            event(TerminalEventCodes.INSERT_CARD, "PRESENT CARD");
            await(CMD_RS, Set.of(), true, CARD_MILLIS);
            Card card = newCard(pan, expiry, false);
            TLVList tlv = cardData(card);
            if (withToken) {
                text(tlv, TLVTag.PRIMARY_CARD_TOKEN, cardToken(card.pan));
            }
            log("Card data sent: " + mask(card.pan) + (withToken ? " with its token" : ""));
            answer(ManisonConstants.MANCMD_RESPONSE_CARDDATA, tlv);
        } catch (Abort e) {
            log("Card read " + e.getMessage());
        } finally {
            busy = false;
        }
    }

    /**
     * The terminal has no management system to reach, so the session ends at once with nothing
     * updated.
     */
    private void tmsConnection() {
        TLVList tlv = new TLVList();
        tlvHelper.append(tlv, TLVTag.TRANSACTION_STATUS, TransactionStatus.STATUS_OK.getValue());
        tlvHelper.append(tlv, TLVTag.TMS_UPDATE_STATUS, 0);
        text(tlv, TLVTag.TRANSACTION_STATUS_TEXT, "NO UPDATE");
        log("TMS connection: no management system to reach, nothing updated");
        answer(COMPLETE, tlv);
    }

    private void pingServer() {
        ISOMsg reply = online(base("0800", nextStan()));
        boolean ok = reply != null && "00".equals(reply.getString(39));
        log("Server ping " + (ok ? "answered" : "failed"));
        answer(ok ? ManisonConstants.MANCMD_RESPONSE_PING_OK : ManisonConstants.MANCMD_RESPONSE_PING_NOK, null);
    }

    /**
     * Sends the dump of the requested type in pieces of at most 1024 bytes, as TerminalFileResponse
     * reads them: DUMP_FILE, the bytes, and MORE_DATA_OPTION 1 on every piece but the last.
     */
    private void dataDump(TLVList request) {
        int type = request.hasTag(TLVTag.DUMP_FILE.getId()) ? tlvHelper.getInt(request, TLVTag.DUMP_FILE) : 0;
        String content = "";
        if (type == DataDumpType.LOG.getValue()) {
            synchronized (logLines) {
                content = String.join("\n", logLines) + "\n";
            }
        } else if (type == DataDumpType.CONFIG.getValue()) {
            content = configuration();
        }
        byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
        int pieces = Math.max(1, (bytes.length + DUMP_PIECE - 1) / DUMP_PIECE);
        log("Data dump of type " + type + ": " + bytes.length + " bytes in " + pieces + " pieces");
        for (int i = 0; i < pieces; i++) {
            TLVList tlv = new TLVList();
            tlvHelper.append(tlv, TLVTag.MORE_DATA_OPTION, i < pieces - 1);
            tlvHelper.append(tlv, TLVTag.DUMP_FILE, type);
            if (bytes.length > 0) {
                tlv.append(TLVTag.ADDITIONAL_RESPONSE_DATA_PRIVATE.getId(),
                        Arrays.copyOfRange(bytes, i * DUMP_PIECE, Math.min(bytes.length, (i + 1) * DUMP_PIECE)));
            }
            answer(ManisonConstants.MANCMD_RESPONSE_DATA_DUMP, tlv);
        }
    }

    private String configuration() {
        Card card = newCard(pan, expiry, false);
        StringBuilder text = new StringBuilder();
        text.append("software=").append(SOFTWARE_VERSION).append('\n');
        text.append("model=").append(MODEL).append('\n');
        text.append("port=").append(port).append('\n');
        text.append("card=").append(mask(card.pan)).append(" expiry ").append(card.expiry).append(" issuer ")
                .append(card.issuerId).append(' ').append(card.label).append('\n');
        text.append("cvm=").append(pinCvm ? "PIN" : "signature").append('\n');
        text.append("merchantId=").append(merchantId).append('\n');
        text.append("terminalId=").append(terminalId).append('\n');
        text.append("currency=").append(CURRENCY).append('\n');
        for (Issuer issuer : issuers) {
            text.append("issuer.").append(issuer.id).append('=').append(issuer.name).append(' ')
                    .append(String.join(",", issuer.prefixes)).append('\n');
        }
        text.append("journal=").append(journal.size()).append(" transactions\n");
        return text.toString();
    }

    // ---------------------------------------------------------------- transactions

    private void transaction(TLVList tlv) {
        Request request = new Request(tlv);
        learnIds(tlv, null);
        log("Transaction type " + request.type + ", id " + request.transactionId + ", amount " + request.amount);
        if (request.type == TransactionType.PURCHASE.getValue() && request.amount == 0 && request.keyedPan == null) {
            openPed();
            return;
        }
        Card card = pedCard;
        pedCard = null;
        busy = true;
        try {
            if (!SUPPORTED_TYPES.contains(request.type)) {
                log("Transaction type " + request.type + " is not supported");
                complete(outcome(request, null, null, TransactionStatus.STATUS_ERR_PARAMETER));
            } else if (request.type == TransactionType.REVERSAL.getValue()) {
                reversal(request);
            } else {
                financial(request, card);
            }
        } catch (Abort abort) {
            log("Transaction " + abort.getMessage());
            event(TerminalEventCodes.TRANSACTION_CANCELLED, "CANCELLED");
            complete(outcome(request, null, null, abort.status));
        } finally {
            busy = false;
        }
    }

    /**
     * Opens the PIN entry device before the amount is known: the card is read and the PIN taken;
     * the transaction that follows uses them.
     */
    private void openPed() {
        log("Opening the PIN entry device before the amount is known");
        busy = true;
        openingPed = true;
        TransactionStatus cancelled = null;
        try {
            Card card = readCard(null);
            verifyCardholder(TransactionType.PURCHASE.getValue(), card);
            pedCard = card;
            log("PIN entry device open, waiting for the transaction");
        } catch (Abort e) {
            log("PIN entry device " + e.getMessage());
            cancelled = e.status;
        } finally {
            busy = false;
            openingPed = false;
        }
        Frame kept = pedTransaction;
        pedTransaction = null;
        if (kept != null && cancelled == null) {
            command(kept);
        } else if (kept != null) {
            event(TerminalEventCodes.TRANSACTION_CANCELLED, "CANCELLED");
            complete(outcome(new Request(unpack(kept.payload)), null, null, cancelled));
        }
    }

    private void financial(Request request, Card card) {
        if (card == null) {
            card = readCard(request.keyedPan);
            verifyCardholder(request.type, card);
        } else {
            log("Card " + mask(card.pan) + " was read while the PIN entry device was open");
        }
        waitForEcr(request, card);
        if (request.voiceAuthCode != null) {
            // The ECR brings an auth code given by voice: the terminal approves with it offline.
            log("Approved offline with the ECR's voice authorisation code");
            approve(request, card, null, request.voiceAuthCode, AuthorizationMethod.VOICE_AUTHORIZATION, null);
            return;
        }
        String[] route = route(request);
        ISOMsg message = base(route[0], nextStan());
        request.stan = Integer.parseInt(message.getString(11));
        message.set(2, card.pan);
        message.set(3, route[1] + "0000");
        // The card is charged the whole: the purchase, the tip and the cashback the ECR sends apart.
        long total = (long) request.amount + request.tip + request.cashback;
        message.set(4, amount(total));
        if (card.expiry != null) {
            message.set(14, card.expiry);
        }
        message.set(37, rrn(request));
        message.set(44, request.p44);
        if (request.p48 != null) {
            message.set(48, new String(request.p48, StandardCharsets.ISO_8859_1));
        }
        message.set(49, CURRENCY);
        if (request.type == TransactionType.PURCHASE_WITH_CASHBACK.getValue()) {
            message.set(54, amount(request.cashback));
        }
        event(TerminalEventCodes.CONNECTING_TO_HOST, "CONNECTING");
        ISOMsg reply = online(message);
        JournalEntry entry = new JournalEntry(request, card, route[1], total, message.getString(37));
        String responseCode = reply == null ? null : reply.getString(39);
        if (reply == null) {
            decline(request, card, null, TransactionStatus.STATUS_ERR_COMM_FAILED);
        } else if ("00".equals(responseCode)) {
            approve(request, card, reply, reply.getString(38), AuthorizationMethod.ONLINE, entry);
        } else if ("01".equals(responseCode)) {
            approve(request, card, reply, callForAuthCode(), AuthorizationMethod.VOICE_AUTHORIZATION, entry);
        } else {
            decline(request, card, reply, TransactionStatus.STATUS_ERR_BBS_REJECTED);
        }
    }

    /**
     * A reversal needs no card: the terminal reverses a transaction of its own journal, found by
     * the ECR's reference, and sends the server a 0400 naming the original by its RRN.
     */
    private void reversal(Request request) {
        long original = request.idToReverse != 0 ? request.idToReverse : request.transactionId;
        JournalEntry entry = null;
        for (JournalEntry candidate : journal) {
            if (candidate.transactionId == original && !candidate.reversed) {
                entry = candidate;
            }
        }
        if (entry == null) {
            log("No transaction " + original + " in the journal to reverse");
            complete(outcome(request, null, null, TransactionStatus.STATUS_REV_TRANSACTION_MISSING));
            return;
        }
        request.amount = entry.amount;
        request.cashback = entry.cashback;
        waitForEcr(request, entry.card);
        event(TerminalEventCodes.CONNECTING_TO_HOST, "CONNECTING");
        ISOMsg message = reversalMessage(entry, request.p48);
        request.stan = Integer.parseInt(message.getString(11));
        ISOMsg reply = online(message);
        if (reply == null) {
            decline(request, entry.card, null, TransactionStatus.STATUS_ERR_COMM_FAILED);
        } else if ("00".equals(reply.getString(39))) {
            entry.reversed = true;
            TLVList tlv = outcome(request, entry.card, reply, TransactionStatus.STATUS_OK);
            authorization(tlv, AuthorizationMethod.ONLINE, reply.getString(38));
            event(TerminalEventCodes.APPROVED, "APPROVED");
            complete(tlv);
        } else {
            decline(request, entry.card, reply, TransactionStatus.STATUS_ERR_BBS_REJECTED);
        }
    }

    private ISOMsg reversalMessage(JournalEntry entry, byte[] p48) {
        ISOMsg message = base("0400", nextStan());
        message.set(2, entry.card.pan);
        message.set(3, entry.processingCode + "0000");
        message.set(4, amount(entry.total));
        if (entry.card.expiry != null) {
            message.set(14, entry.card.expiry);
        }
        message.set(37, entry.rrn);
        if (p48 != null) {
            message.set(48, new String(p48, StandardCharsets.ISO_8859_1));
        }
        message.set(49, CURRENCY);
        return message;
    }

    private Card readCard(String keyedPan) {
        Card card;
        if (keyedPan != null) {
            card = newCard(keyedPan, null, true);
            log("Card number keyed in by the ECR: " + mask(keyedPan));
        } else {
            event(TerminalEventCodes.INSERT_CARD, "INSERT CARD");
            await(CMD_RS, Set.of(), true, CARD_MILLIS);
            card = newCard(pan, expiry, false);
            log("Card read: " + mask(card.pan) + ", issuer " + card.issuerId + " " + card.label);
        }
        answer(ManisonConstants.MANCMD_RESPONSE_CARDDATA, cardData(card));
        return card;
    }

    /**
     * PIN entry, during which the ECR may force a PIN bypass (2072), or the cardholder skips the PIN
     * (--cvm bypass, after a third of the PIN time): the cardholder then signs.
     */
    private void verifyCardholder(int type, Card card) {
        if (card.keyed || !CVM_TYPES.contains(type) || (!pinCvm && type == TransactionType.BALANCE.getValue())) {
            card.cvm = IdMethod.NO_CVM_PERFORMED;
        } else if (!pinCvm) {
            card.cvm = IdMethod.SIGNATURE;
        } else {
            event(TerminalEventCodes.ENTER_PIN, "ENTER PIN");
            if (await(CMD_RS, Set.of(ManisonConstants.MANCMD_PIN_BYPASS.getValue()), true,
                    pinBypass ? PIN_MILLIS / 3 : PIN_MILLIS) != null || pinBypass) {
                event(TerminalEventCodes.PIN_BYPASS, "PIN BYPASS");
                card.cvm = IdMethod.SIGNATURE;
            } else {
                event(TerminalEventCodes.PIN_OK, "PIN OK");
                card.cvm = IdMethod.PIN;
            }
        }
    }

    /**
     * WAITING_FOR_ECR until the ECR has sent its additional data and Continue. A Continue before
     * the data only says the ECR is done with the card data, so the terminal asks again.
     */
    private void waitForEcr(Request request, Card card) {
        answer(ManisonConstants.MANCMD_RESPONSE_CODE_WAITING_FOR_ECR, null);
        Set<Integer> expected = Set.of(ManisonConstants.MANCMD_ADD_ADDITIONAL_DATA.getValue(),
                ManisonConstants.MANCMD_CONTINUE.getValue());
        boolean dataReceived = false;
        while (true) {
            Frame frame = await(CMD_RS, expected, true, ECR_TIMEOUT_MILLIS);
            if (frame == null) {
                throw new Abort(TransactionStatus.STATUS_ERR_TIMEOUT, "timed out waiting for the ECR");
            }
            if (frame.code == ManisonConstants.MANCMD_CONTINUE.getValue()) {
                if (dataReceived) {
                    return;
                }
                log("Continue before the additional data: waiting for the ECR again");
                answer(ManisonConstants.MANCMD_RESPONSE_CODE_WAITING_FOR_ECR, null);
                continue;
            }
            TLVList data = unpack(frame.payload);
            request.p48 = data.getValue(TLVTag.ADDITIONAL_DATA_PRIVATE.getId());
            if (request.p48 == null) {
                log("Additional data without P48 refused");
                answer(REFUSED, null);
                continue;
            }
            byte[] expiryDate = data.getValue(TLVTag.APPLICATION_EXPIRY_DATE.getId());
            String yymm = expiryDate == null ? "" : Hex.encodeHexString(expiryDate);
            if (card.expiry == null && yymm.length() >= 4 && yymm.substring(0, 4).matches(EXPIRY)) {
                // YYMMDD from the ECR for a card whose expiry the terminal could not read
                card.expiry = yymm.substring(0, 4);
            }
            learnIds(null, request.p48);
            log("Additional data received: " + new String(request.p48, StandardCharsets.ISO_8859_1));
            answer(ACCEPTED, null);
            dataReceived = true;
        }
    }

    /**
     * The MTI and the processing code of a transaction; the ECR's P48 names the gift card and
     * deposit services, which the terminal sends as purchases and refunds.
     */
    private String[] route(Request request) {
        String override = p48Field(request.p48, 18);
        int type = request.type;
        if (type == TransactionType.PURCHASE.getValue()) {
            if (AdditionalData.OverrideTransactionType.ACTIVATION.name().equals(override)
                    || AdditionalData.OverrideTransactionType.VOID_ACTIVATION.name().equals(override)) {
                return new String[]{"0200", "12"};
            }
            if (AdditionalData.OverrideTransactionType.VERIFICATION.name().equals(override)) {
                return new String[]{"0200", "04"};
            }
            return new String[]{"0200", "00"};
        } else if (type == TransactionType.REFUND.getValue()) {
            return new String[]{"0200",
                    AdditionalData.OverrideTransactionType.DEPOSIT.name().equals(override) ? "21" : "20"};
        } else if (type == TransactionType.CASH_WITHDRAWAL.getValue()) {
            return new String[]{"0200", "01"};
        } else if (type == TransactionType.PURCHASE_WITH_CASHBACK.getValue()) {
            return new String[]{"0200", "09"};
        } else if (type == TransactionType.PREAUTH.getValue()) {
            return new String[]{"0100", "30"};
        } else if (type == TransactionType.ADJUST_PREAUTH.getValue()) {
            return new String[]{"0100", "02"};
        } else if (type == TransactionType.DELETE_PREAUTH.getValue()) {
            return new String[]{"0400", "30"};
        } else if (type == TransactionType.LATE_CREDIT.getValue()) {
            return new String[]{"0200", "20"};
        } else if (type == TransactionType.BALANCE.getValue()) {
            return new String[]{"0200", "31"};
        } else if (type == TransactionType.RECURRING_PAYMENT_CARD_TOKEN.getValue()) {
            // The card is tokenised after a zero-amount account verification.
            return new String[]{"0200", "04"};
        }
        // close pre-auth and late debit charge the card like a purchase
        return new String[]{"0200", "00"};
    }

    /**
     * The referral: the ECR's operator calls the authorisation centre and answers with the code
     * (2066 with TLV AUTHORIZATION_CODE, or the bare code under 2054).
     */
    private String callForAuthCode() {
        log("Referral: calling for an authorisation code at " + VOICE_AUTH_PHONE);
        TLVList tlv = new TLVList();
        text(tlv, TLVTag.VOICE_AUTH_PHONE_NUMBER, VOICE_AUTH_PHONE);
        answer(ManisonConstants.MANCMD_CALL_FOR_AUTH_CODE, tlv);
        Frame frame = await(CMD_RS, Set.of(ManisonConstants.MANCMD_AUTH_CODE_RESPONSE.getValue(),
                ManisonConstants.MANCMD_CALL_FOR_AUTH_CODE.getValue()), true, ECR_TIMEOUT_MILLIS);
        if (frame == null) {
            throw new Abort(TransactionStatus.STATUS_ERR_TIMEOUT, "timed out waiting for the auth code");
        }
        byte[] code = frame.code == ManisonConstants.MANCMD_AUTH_CODE_RESPONSE.getValue()
                ? unpack(frame.payload).getValue(TLVTag.AUTHORIZATION_CODE.getId()) : frame.payload;
        String authCode = code == null ? "" : cut(new String(code, StandardCharsets.ISO_8859_1)).trim();
        log("Auth code from the ECR: " + authCode);
        return authCode;
    }

    /**
     * Completes an approved transaction. A cardholder who signs is checked by the ECR first (2006):
     * PROCEED completes it, ABORT (or no answer) has it reversed at the server and ends it.
     */
    private void approve(Request request, Card card, ISOMsg reply, String authCode, AuthorizationMethod method,
            JournalEntry entry) {
        TLVList tlv = outcome(request, card, reply, TransactionStatus.STATUS_OK);
        authorization(tlv, method, authCode);
        if (card.cvm == IdMethod.SIGNATURE) {
            log("Waiting for the ECR to check the signature");
            answer(ManisonConstants.MANCMD_RESPONSE_WAIT_CONFIRM, tlv);
            Frame frame = await(CMD_RS, Set.of(ManisonConstants.MANCMD_PROCEED.getValue(),
                    ManisonConstants.MANCMD_ABORT.getValue()), false, ECR_TIMEOUT_MILLIS);
            if (frame == null || frame.code == ManisonConstants.MANCMD_ABORT.getValue()) {
                log("Signature " + (frame == null ? "not confirmed in time" : "refused") + ": transaction aborted");
                if (reply != null && "00".equals(reply.getString(39))) {
                    online(reversalMessage(entry, request.p48));
                }
                event(TerminalEventCodes.DECLINED, "DECLINED");
                removeCard(card);
                complete(outcome(request, card, reply, frame == null
                        ? TransactionStatus.STATUS_ERR_TIMEOUT : TransactionStatus.STATUS_ERR_USER_ABORT));
                return;
            }
            log("Signature accepted");
        }
        event(TerminalEventCodes.APPROVED, "APPROVED");
        removeCard(card);
        complete(tlv);
        if (entry != null) {
            journal.add(entry);
            if (journal.size() > JOURNAL_SIZE) {
                journal.remove(0);
            }
        }
    }

    private void decline(Request request, Card card, ISOMsg reply, TransactionStatus status) {
        TLVList tlv = outcome(request, card, reply, status);
        if (reply != null) {
            authorization(tlv, AuthorizationMethod.ONLINE, null);
        }
        event(TerminalEventCodes.DECLINED, "DECLINED");
        removeCard(card);
        complete(tlv);
    }

    private void removeCard(Card card) {
        if (!card.keyed) {
            event(TerminalEventCodes.REMOVE_CARD, "REMOVE CARD");
        }
    }

    private void complete(TLVList tlv) {
        log("Complete response sent");
        answer(COMPLETE, tlv);
    }

    private void authorization(TLVList tlv, AuthorizationMethod method, String authCode) {
        tlv.append(TLVTag.AUTHORIZATION_METHOD.getId(), new byte[]{(byte) method.getValue()});
        if (authCode != null && !authCode.isEmpty()) {
            text(tlv, TLVTag.AUTHORIZATION_CODE, authCode);
        }
    }

    /**
     * The complete response: what the request named, the card, and the server's reply.
     */
    private TLVList outcome(Request request, Card card, ISOMsg reply, TransactionStatus status) {
        TLVList tlv = new TLVList();
        if (request.transactionIdBcd != null) {
            tlv.append(TLVTag.TRANSACTION_ID.getId(), request.transactionIdBcd);
        }
        if (request.echo != null) {
            tlv.append(TLVTag.ECHO_DATA.getId(), request.echo);
        }
        if (request.terminalIdTlv != null) {
            tlv.append(TLVTag.TERMINAL_ID.getId(), request.terminalIdTlv);
        }
        int amount = request.amount;
        if (request.type == TransactionType.BALANCE.getValue() && reply != null && reply.hasField(54)) {
            amount = Integer.parseInt(reply.getString(54));
        }
        tlvHelper.append(tlv, TLVTag.AMOUNT_AUTHORIZED, amount);
        if (request.cashback > 0) {
            tlvHelper.append(tlv, TLVTag.AMOUNT_CASHBACK, request.cashback);
        }
        if (request.tip > 0) {
            tlvHelper.append(tlv, TLVTag.AMOUNT_TIP, request.tip);
        }
        LocalDateTime now = LocalDateTime.now();
        tlv.append(TLVTag.TRANSACTION_DATE.getId(), bcd(now.format(DateTimeFormatter.ofPattern("yyMMdd"))));
        tlv.append(TLVTag.TRANSACTION_TIME.getId(), bcd(now.format(DateTimeFormatter.ofPattern("HHmmss"))));
        if (request.stan > 0) {
            tlv.append(TLVTag.TRANSACTION_NUMBER_STAN.getId(), bcd(String.format("%06d", request.stan)));
        }
        tlvHelper.append(tlv, TLVTag.TRANSACTION_STATUS, status.getValue());
        if (card != null) {
            text(tlv, TLVTag.PAN, mask(card.pan));
            tlvHelper.append(tlv, TLVTag.ISSUER_ID, card.issuerId);
            if (card.expiry != null) {
                YearMonth month = YearMonth.parse(card.expiry, YYMM);
                tlv.append(TLVTag.APPLICATION_EXPIRY_DATE.getId(), bcd(card.expiry + month.lengthOfMonth()));
            }
            text(tlv, TLVTag.PAYMENT_APPLICATION_LABEL, card.label);
            if (card.aid != null) {
                tlv.append(TLVTag.APPLICATION_ID.getId(), bcd(card.aid));
                // The chip's counter and its cryptogram over this transaction
                tlvHelper.append(tlv, TLVTag.APPLICATION_TRANSACTION_COUNTER, stan);
                tlv.append(TLVTag.APPLICATION_CRYPTOGRAM.getId(), Arrays.copyOf(
                        sha256(card.pan + "|" + amount + "|" + request.stan + "|" + request.transactionId), 8));
                tlv.append(TLVTag.PAN_SEQUENCE_NUMBER.getId(), bcd("01"));
            }
            // CardReadingMethod MANUAL '4', CHIP '2', MAGSTRIPE '1'
            tlv.append(TLVTag.CARD_READING_METHOD.getId(), new byte[]{(byte) (card.keyed ? '4' : card.aid != null ? '2' : '1')});
            text(tlv, TLVTag.POS_ENTRY_MODE, card.keyed ? "011" : card.aid != null ? "051" : "021");
            if (card.cvm != null) {
                tlv.append(TLVTag.ID_METHOD.getId(), new byte[]{(byte) card.cvm.getValue()});
            }
            // CustomerIdentityCheckRequestedOption NOT_REQUIRED
            tlv.append(TLVTag.CUSTOMER_IDENTIFICATION_CHECKING_REQUESTED_OPTION.getId(), new byte[]{'0'});
        }
        // OnlineIndicator ONLINE '1', OFFLINE '0'
        tlv.append(TLVTag.ONLINE_INDICATOR.getId(), new byte[]{(byte) (reply != null ? '1' : '0')});
        String responseCode = reply == null ? null : reply.getString(39);
        if (responseCode != null) {
            text(tlv, TLVTag.AUTHORIZATION_RESPONSE_CODE, responseCode);
        }
        String p44 = reply == null ? null : reply.getString(44);
        P44Data p44Data = new P44DataParser().parse(p44);
        if (p44 != null) {
            text(tlv, TLVTag.ADDITIONAL_RESPONSE_DATA_P44, p44);
        }
        String token = p44Data == null ? null : p44Data.getCardToken();
        if (token == null && card != null && status == TransactionStatus.STATUS_OK
                && request.type == TransactionType.RECURRING_PAYMENT_CARD_TOKEN.getValue()) {
            token = cardToken(card.pan);
        }
        if (token != null) {
            text(tlv, TLVTag.CARD_TOKEN, token);
        }
        byte[] p48 = reply != null && reply.hasField(48)
                ? reply.getString(48).getBytes(StandardCharsets.ISO_8859_1) : request.p48;
        if (p48 != null) {
            tlv.append(TLVTag.ADDITIONAL_DATA_P48.getId(), p48);
        }
        text(tlv, TLVTag.TRANSACTION_STATUS_TEXT, status.name().replace("STATUS_", "")
                + (responseCode == null ? "" : " " + responseCode));
        return tlv;
    }

    /**
     * The card data (2003): the PAN masked for a payment card; a card of another kind (loyalty,
     * gift card) gives its number and track in clear.
     */
    private TLVList cardData(Card card) {
        TLVList tlv = new TLVList();
        tlvHelper.append(tlv, TLVTag.ISSUER_ID, card.issuerId);
        if (card.aid != null) {
            tlv.append(TLVTag.APPLICATION_ID.getId(), bcd(card.aid));
        } else if (!card.keyed) {
            // Unlike the track 2 of a real magnetic stripe, this one ends right after the expiry,
            // with no service code or discretionary data.
            text(tlv, TLVTag.TRACK2, ";" + card.pan + "=" + card.expiry + "?");
        }
        text(tlv, TLVTag.PAN, card.aid != null ? mask(card.pan) : card.pan);
        return tlv;
    }

    // ---------------------------------------------------------------- the tunnel to the server

    /**
     * One SDI exchange through the client's tunnel: CONNECT, SEND (2-byte length + message),
     * RECEIVE until the whole reply is in, DISCONNECT.
     *
     * @return the server's reply, or null when it could not be had
     */
    private ISOMsg online(ISOMsg message) {
        log("To server: " + describe(message));
        byte[] sdi;
        try {
            sdi = formatter.format(message);
        } catch (ISOException e) {
            log("Cannot build the SDI message: " + e.getMessage());
            return null;
        }
        if (!tunnelOk(tunnel(ManisonConstants.MANCMD_TCP_CONNECT, new byte[0]))) {
            log("Tunnel connect failed");
            return null;
        }
        try {
            byte[] data = ByteBuffer.allocate(2 + sdi.length).putShort((short) sdi.length).put(sdi).array();
            if (!tunnelOk(tunnel(ManisonConstants.MANCMD_TCP_SEND, data))) {
                log("The server was not reached");
                return null;
            }
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            int expected = Integer.MAX_VALUE;
            while (received.size() < expected) {
                Frame chunk = tunnel(ManisonConstants.MANCMD_TCP_RECEIVE,
                        new byte[]{(byte) (RECEIVE_CHUNK >> 8), (byte) RECEIVE_CHUNK});
                if (chunk == null || chunk.payload.length == 0) {
                    log("The server's reply did not come in whole");
                    return null;
                }
                received.writeBytes(chunk.payload);
                byte[] bytes = received.toByteArray();
                if (bytes.length >= 2) {
                    expected = 2 + byteHelper.getIntFromBytes(Arrays.copyOf(bytes, 2));
                }
            }
            ISOMsg reply = formatter.parse(Arrays.copyOfRange(received.toByteArray(), 2, expected));
            log("From server: " + describe(reply));
            return reply;
        } catch (ISOException e) {
            log("Unreadable reply from the server: " + e.getMessage());
            return null;
        } finally {
            tunnel(ManisonConstants.MANCMD_TCP_DISCONNECT, new byte[0]);
        }
    }

    /**
     * A cancel while the terminal is online is refused: the server decides now.
     */
    private Frame tunnel(ManisonConstants command, byte[] payload) {
        send(CMD_TCP, command.getValue(), payload);
        return await(RSP_TCP, Set.of(command.getValue()), false, TUNNEL_TIMEOUT_MILLIS);
    }

    private static boolean tunnelOk(Frame answer) {
        return answer != null && answer.payload.length == 1 && answer.payload[0] == 0;
    }

    private ISOMsg base(String mti, int messageStan) {
        ISOMsg message = new ISOMsg();
        message.setMTI(mti);
        message.set(11, String.format("%06d", messageStan));
        LocalDateTime now = LocalDateTime.now();
        message.set(12, now.format(DateTimeFormatter.ofPattern("HHmmss")));
        message.set(13, now.format(DateTimeFormatter.ofPattern("MMdd")));
        message.set(41, terminalId);
        message.set(42, merchantId);
        return message;
    }

    private int nextStan() {
        stan = stan % 999_999 + 1;
        return stan;
    }

    /**
     * The ECR's retrieval reference number from its P48, else its 12-digit transaction id (the POS
     * reference, when the ECR uses it as the RRN).
     */
    private String rrn(Request request) {
        String rrn = p48Field(request.p48, 16);
        return rrn != null ? rrn : String.format("%012d", request.transactionId);
    }

    private void learnIds(TLVList request, byte[] p48) {
        String merchant = request != null && request.hasTag(TLVTag.MERCHANT_ID.getId())
                ? cut(tlvHelper.getString(request, TLVTag.MERCHANT_ID)) : p48Field(p48, 1);
        String terminal = request != null && request.hasTag(TLVTag.TERMINAL_ID.getId())
                ? cut(tlvHelper.getString(request, TLVTag.TERMINAL_ID)) : p48Field(p48, 2);
        if (merchant != null && !merchant.isEmpty() && merchant.length() <= 15) {
            merchantId = merchant;
        }
        if (terminal != null && !terminal.isEmpty() && terminal.length() <= 8) {
            terminalId = terminal;
        }
    }

    /**
     * One sub-field of the P48 text: the 2-digit version, then per sub-field a 2-digit id, a 3-digit
     * length and the value.
     */
    private String p48Field(byte[] p48, int id) {
        if (p48 == null) {
            return null;
        }
        String text = new String(p48, StandardCharsets.ISO_8859_1);
        try {
            for (int position = 2; position + 5 <= text.length(); ) {
                int length = Integer.parseInt(text.substring(position + 2, position + 5));
                if (Integer.parseInt(text.substring(position, position + 2)) == id) {
                    return text.substring(position + 5, position + 5 + length);
                }
                position += 5 + length;
            }
        } catch (RuntimeException e) {
            log("Unreadable additional data: " + text);
        }
        return null;
    }

    // ---------------------------------------------------------------- cards and issuers

    private Card newCard(String cardPan, String cardExpiry, boolean keyed) {
        // The longest prefix that begins the PAN names the issuer.
        Issuer issuer = null;
        int matched = 0;
        for (Issuer candidate : issuers) {
            for (String prefix : candidate.prefixes) {
                if (cardPan.startsWith(prefix) && prefix.length() > matched) {
                    issuer = candidate;
                    matched = prefix.length();
                }
            }
        }
        // A chip application for the card schemes; other cards are read from the stripe.
        String aid = null;
        if (!keyed && cardPan.startsWith("4")) {
            aid = "A0000000031010";
        } else if (!keyed && cardPan.matches("5[1-5].*|2[2-7].*")) {
            aid = "A0000000041010";
        }
        return new Card(cardPan, cardExpiry, keyed, issuer == null ? 0 : issuer.id,
                issuer == null ? "CARD" : issuer.name, aid);
    }

    private static List<Issuer> loadIssuers() {
        Properties properties = new Properties();
        try (InputStream in = TerminalStandIn.class.getClassLoader().getResourceAsStream(REFERENCE_DATA)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            System.out.println("[terminal] Cannot read " + REFERENCE_DATA + ": " + e.getMessage());
        }
        List<Issuer> issuers = new ArrayList<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.matches("issuer\\.\\d+\\.prefixes")) {
                String key = name.substring(0, name.length() - "prefixes".length());
                issuers.add(new Issuer(Integer.parseInt(key.substring("issuer.".length(), key.length() - 1)),
                        properties.getProperty(key + "name", "CARD").trim(),
                        Arrays.asList(properties.getProperty(name).trim().split("\\s*,\\s*"))));
            }
        }
        return issuers;
    }

    /**
     * The terminal's token for a card: the same card always gets the same token.
     */
    private static String cardToken(String cardPan) {
        return Hex.encodeHexString(sha256("token:" + cardPan)).substring(0, 32).toUpperCase();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private void readKeypad() {
        try {
            BufferedReader keys = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
            for (String line = keys.readLine(); line != null; line = keys.readLine()) {
                if (!busy) {
                    log("Keypad input ignored: no transaction runs");
                    continue;
                }
                TLVList tlv = new TLVList();
                // Empty input goes without the tag, which the client reads as "".
                if (!line.isEmpty()) {
                    text(tlv, TLVTag.ECR_TAG_DIALOG_INPUT, line);
                }
                try {
                    answer(ManisonConstants.MANCMD_DIALOG_INPUT, tlv);
                    log("Keypad input sent to the ECR");
                } catch (LinkLost e) {
                    log("Keypad input lost: the ECR is gone");
                }
            }
        } catch (IOException e) {
            log("Keypad closed: " + e.getMessage());
        }
    }

    private TLVList unpack(byte[] payload) {
        TLVList tlv = new TLVList();
        try {
            tlv.unpack(payload);
        } catch (ISOException e) {
            log("Unreadable TLV from the ECR: " + Hex.encodeHexString(payload));
        }
        return tlv;
    }

    private void text(TLVList tlv, TLVTag tag, String value) {
        tlv.append(tag.getId(), value.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] bcd(String digits) {
        try {
            return Hex.decodeHex(digits);
        } catch (DecoderException e) {
            throw new IllegalArgumentException(digits, e);
        }
    }

    private static String amount(long value) {
        return String.format("%012d", value);
    }

    /** Text tags may be NUL-padded: the text ends at the first NUL. */
    private static String cut(String text) {
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }

    private static String mask(String cardPan) {
        if (cardPan.length() <= 10) {
            return cardPan.replaceAll(".", "*");
        }
        return cardPan.substring(0, 6) + "*".repeat(cardPan.length() - 10) + cardPan.substring(cardPan.length() - 4);
    }

    private static String describe(Frame frame) {
        String name = String.valueOf(frame.code);
        for (ManisonConstants constant : ManisonConstants.values()) {
            if (constant.name().startsWith("MANCMD") && constant.getValue() == frame.code) {
                name = constant.name();
            }
        }
        return "type " + frame.type + " " + name + " (" + frame.payload.length + " bytes)";
    }

    private static String describe(ISOMsg message) {
        StringBuilder text = new StringBuilder(message.getMTI());
        for (int field = 2; field <= 64; field++) {
            if (message.hasField(field)) {
                text.append(' ').append(field).append('=')
                        .append(field == 2 ? mask(message.getString(field)) : message.getString(field));
            }
        }
        return text.toString();
    }

    private void log(String message) {
        String line = LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + message;
        System.out.println("[terminal] " + line);
        synchronized (logLines) {
            logLines.addLast(line);
            if (logLines.size() > LOG_LINES) {
                logLines.removeFirst();
            }
        }
    }

    // ---------------------------------------------------------------- records

    /** One frame: TYPE, the signed CODE and the PAYLOAD. */
    private static final class Frame {
        final int type;
        final int code;
        final byte[] payload;

        Frame(int type, int code, byte[] payload) {
            this.type = type;
            this.code = code;
            this.payload = payload;
        }
    }

    /** What a transaction request of the ECR (222) carries. */
    private final class Request {
        final int type;
        int amount;
        int cashback;
        final int tip;
        final byte[] transactionIdBcd;
        final long transactionId;
        final long idToReverse;
        final byte[] echo;
        final byte[] terminalIdTlv;
        final String keyedPan;
        final String voiceAuthCode;
        final String p44;
        byte[] p48;
        int stan;

        Request(TLVList tlv) {
            type = tlv.hasTag(TLVTag.TRANSACTION_TYPE.getId()) ? tlvHelper.getInt(tlv, TLVTag.TRANSACTION_TYPE) : -1;
            amount = intValue(tlv, TLVTag.AMOUNT_AUTHORIZED);
            cashback = intValue(tlv, TLVTag.AMOUNT_CASHBACK);
            tip = intValue(tlv, TLVTag.AMOUNT_TIP);
            transactionIdBcd = tlv.getValue(TLVTag.TRANSACTION_ID.getId());
            transactionId = tlvHelper.getLongFromBCD(tlv, TLVTag.TRANSACTION_ID);
            idToReverse = tlvHelper.getLongFromBCD(tlv, TLVTag.TRANSACTION_ID_TO_REVERSE);
            echo = tlv.getValue(TLVTag.ECHO_DATA.getId());
            terminalIdTlv = tlv.getValue(TLVTag.TERMINAL_ID.getId());
            keyedPan = textValue(tlv, TLVTag.PAN);
            String code = textValue(tlv, TLVTag.AUTHORIZATION_CODE);
            voiceAuthCode = code == null || code.trim().isEmpty() ? null : code.trim();
            p44 = textValue(tlv, TLVTag.ADDITIONAL_RESPONSE_DATA_P44);
        }

        private int intValue(TLVList tlv, TLVTag tag) {
            return tlv.hasTag(tag.getId()) ? tlvHelper.getInt(tlv, tag) : 0;
        }

        private String textValue(TLVList tlv, TLVTag tag) {
            byte[] value = tlv.getValue(tag.getId());
            String text = value == null ? "" : cut(new String(value, StandardCharsets.ISO_8859_1));
            return text.isEmpty() ? null : text;
        }
    }

    /** A card as the terminal knows it. */
    private static final class Card {
        final String pan;
        String expiry;
        final boolean keyed;
        final int issuerId;
        final String label;
        /** The chip application, null for a card read from the stripe or keyed in. */
        final String aid;
        IdMethod cvm;

        Card(String pan, String expiry, boolean keyed, int issuerId, String label, String aid) {
            this.pan = pan;
            this.expiry = expiry;
            this.keyed = keyed;
            this.issuerId = issuerId;
            this.label = label;
            this.aid = aid;
        }
    }

    /** A card issuer of the BIN table. */
    private static final class Issuer {
        final int id;
        final String name;
        final List<String> prefixes;

        Issuer(int id, String name, List<String> prefixes) {
            this.id = id;
            this.name = name;
            this.prefixes = prefixes;
        }
    }

    /** An approved transaction, kept so that a reversal can name it to the server. */
    private static final class JournalEntry {
        final long transactionId;
        final int amount;
        final int cashback;
        final Card card;
        final String processingCode;
        final long total;
        final String rrn;
        boolean reversed;

        JournalEntry(Request request, Card card, String processingCode, long total, String rrn) {
            this.transactionId = request.transactionId;
            this.amount = request.amount;
            this.cashback = request.cashback;
            this.card = card;
            this.processingCode = processingCode;
            this.total = total;
            this.rrn = rrn;
        }
    }

    /** Ends the running work with the given transaction status (cancel, timeout). */
    private static final class Abort extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final TransactionStatus status;

        Abort(TransactionStatus status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The ECR's connection is gone. */
    private static final class LinkLost extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
