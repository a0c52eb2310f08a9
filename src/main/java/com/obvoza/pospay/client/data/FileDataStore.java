package com.obvoza.pospay.client.data;

import com.obvoza.pospay.client.data.model.Acquirer;
import com.obvoza.pospay.client.data.model.AdditionalDataTransaction;
import com.obvoza.pospay.client.data.model.Attribute;
import com.obvoza.pospay.client.data.model.BufferedCardData;
import com.obvoza.pospay.client.data.model.CardIssuer;
import com.obvoza.pospay.client.data.model.CardService;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.data.model.PendingRequest;
import com.obvoza.pospay.client.data.model.RefNumberData;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.telium.carddata.VerificationType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The data store, kept in one file ({@value #STORE_FILE}) in the {@code data.dir} directory and
 * written, by Java serialization, on every change, so its content survives a restart. The reference
 * data (merchant, acquirers, card issuers, attributes) is read at start from the classpath file
 * {@value #REFERENCE_DATA} and is not written. Every method is synchronized: the store is used at
 * once by the service thread, the state queue and executor threads.
 */
@Component
public class FileDataStore implements DataStore {

    private static final Logger LOG = LoggerFactory.getLogger(FileDataStore.class);

    static final String REFERENCE_DATA = "pospay-reference-data.properties";
    static final String STORE_FILE = "datastore.ser";

    @Value("${data.dir}")
    private String dataDir;

    private Path storeFile;
    /**
     * Replaced as a whole when a write fails, so never hold a reference to it or to its maps
     * across a commit.
     */
    private Content content;
    /** The content as last written; a change that cannot be written is undone from it. */
    private byte[] written;

    /**
     * Null when the reference data has no merchant.merchantId.
     */
    private Merchant merchant;
    private final Map<String, Attribute> attributes = new HashMap<>();
    private final List<CardIssuer> cardIssuers = new ArrayList<>();

    /**
     * Everything the store writes. Ids come from one sequence, so a higher id is a newer record.
     */
    private static class Content implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Starts at 1 because 0 means "not saved yet" on every model object and "no request" in
         * Linked.
         */
        private long nextId = 1;
        /**
         * Keyed by id, so ascending order is oldest first. The descending scans and the
         * oldest-first pending list rely on this.
         */
        private final TreeMap<Long, Linked<Transaction>> transactions = new TreeMap<>();
        private final TreeMap<Long, ServerRequest> requests = new TreeMap<>();
        private final TreeMap<Long, Linked<AdditionalDataTransaction>> additionalDataTransactions = new TreeMap<>();
        private final TreeMap<Long, PendingRequest> pendingRequests = new TreeMap<>();
        private BufferedCardData bufferedCardData;
        private RefNumberData refNumber;
        /**
         * See save(RefNumberData) for how the two are told apart.
         */
        private RefNumberData lastIssuedReference;
    }

    /**
     * A stored record without its request, and the id of that request (0 for none).
     */
    private static class Linked<T> implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Stored with its request set to null, so each request is held once and a read attaches
         * the request as it is stored now.
         */
        private final T record;
        private final long requestId;

        Linked(T record, long requestId) {
            this.record = record;
            this.requestId = requestId;
        }
    }

    @PostConstruct
    public synchronized void load() {
        // Read first, so a bad reference file stops startup before the store file is touched.
        loadReferenceData();
        try {
            Path dir = Paths.get(dataDir);
            Files.createDirectories(dir);
            storeFile = dir.resolve(STORE_FILE);
            if (Files.exists(storeFile)) {
                // Kept as the rollback image for commit.
                written = Files.readAllBytes(storeFile);
                content = (Content) deserialize(written);
                LOG.info("Loaded data store " + storeFile + ": " + content.transactions.size() + " transactions, "
                        + content.requests.size() + " requests, " + content.pendingRequests.size()
                        + " pending requests");
            } else {
                content = new Content();
                // Nothing is written until the first change, but commit still needs an image to
                // roll back to.
                written = serialize(content);
                LOG.info("New data store " + storeFile);
            }
        } catch (IOException | DataAccessException e) {
            // Any failure stops the application from starting rather than leaving it with no
            // store.
            throw new IllegalStateException("Cannot open the data store in " + dataDir, e);
        }
    }

    @Override
    public synchronized Transaction getTransactionInScope(String scope) throws DataAccessException {
        // Newest first by id. A null scope matches nothing.
        for (Linked<Transaction> linked : content.transactions.descendingMap().values()) {
            if (scope != null && scope.equals(linked.record.getScope())) {
                return readTransaction(linked);
            }
        }
        return null;
    }

    /**
     * The "current" transaction is read as the open one: the newest transaction not yet completed,
     * whatever its scope. That is what the callers rely on: TeliumService.prepareTransaction deletes
     * only it when there is one, AsyncPurchaseHandler cleans up the scoped transactions only when
     * there is none, and VerificationFactory finds the Telium transaction in flight during the
     * signature check, before the complete response marks it completed.
     */
    @Override
    public synchronized Transaction getTransaction() throws DataAccessException {
        for (Linked<Transaction> linked : content.transactions.descendingMap().values()) {
            if (!linked.record.isCompleted()) {
                return readTransaction(linked);
            }
        }
        return null;
    }

    @Override
    public synchronized ServerRequest getRequest(long id) throws DataAccessException {
        return readRequest(id);
    }

    @Override
    public synchronized AdditionalDataTransaction getAdditionalDataTransaction(long requestId)
            throws DataAccessException {
        // Scanned oldest first; if several refer to the request, the oldest is returned.
        for (Linked<AdditionalDataTransaction> linked : content.additionalDataTransactions.values()) {
            if (linked.requestId == requestId) {
                AdditionalDataTransaction additionalDataTransaction = copy(linked.record);
                additionalDataTransaction.setRequest(readRequest(requestId));
                return additionalDataTransaction;
            }
        }
        return null;
    }

    @Override
    public synchronized BufferedCardData getBufferedCardData() throws DataAccessException {
        return content.bufferedCardData == null ? null : copy(content.bufferedCardData);
    }

    @Override
    public synchronized void saveBufferedCardData(BufferedCardData bufferedCardData) throws DataAccessException {
        // A copy, so later changes to the caller's object are not kept. A null argument clears the
        // buffer, as deleting does.
        content.bufferedCardData = copy(bufferedCardData);
        commit();
    }

    @Override
    public synchronized void deleteBufferedCardData() throws DataAccessException {
        content.bufferedCardData = null;
        commit();
    }

    @Override
    public synchronized Merchant getMerchant() {
        // Reference data is handed out as held, not copied; it is never written.
        return merchant;
    }

    @Override
    public synchronized RefNumberData getRefNumber() throws DataAccessException {
        return content.refNumber == null ? null : copy(content.refNumber);
    }

    @Override
    public synchronized Attribute getAttribute(String name) throws DataAccessException {
        Attribute attribute = attributes.get(name);
        if (attribute == null) {
            // An unknown name is a reference-data error, so it throws instead of returning null.
            throw new DataAccessException("No attribute \"" + name + "\" in " + REFERENCE_DATA);
        }
        return attribute;
    }

    @Override
    public synchronized PendingRequest[] getPendingRequests() throws DataAccessException {
        List<PendingRequest> pendingRequests = new ArrayList<>();
        for (PendingRequest pendingRequest : content.pendingRequests.values()) {
            pendingRequests.add(copy(pendingRequest));
        }
        // A new array on every call; empty, never null, when nothing is pending.
        return pendingRequests.toArray(new PendingRequest[0]);
    }

    @Override
    public synchronized CardIssuer getCardIssuer(String pan, int issuerId) {
        CardIssuer found = null;
        int foundLength = 0;
        if (pan == null) {
            return null;
        }
        for (CardIssuer cardIssuer : cardIssuers) {
            // An issuer id of 0 or less searches every issuer.
            if (issuerId > 0 && cardIssuer.getAcquirerIssuerId() != issuerId) {
                continue;
            }
            for (String prefix : cardIssuer.getPanPrefixes()) {
                // Only a strictly longer prefix wins, so on equal length the first issuer read is
                // kept, and an empty prefix never matches.
                if (pan.startsWith(prefix) && prefix.length() > foundLength) {
                    found = cardIssuer;
                    foundLength = prefix.length();
                }
            }
        }
        return found;
    }

    /**
     * Saves the request first. A request new here gets its id now, so the id read from it after
     * its own save that follows is the same one (TeliumService.createNewTransaction).
     */
    @Override
    public synchronized void save(Transaction transaction) throws DataAccessException {
        // Copied before an id is given, so the record's id is set from the caller's object below.
        Transaction record = copy(transaction);
        // A null request is kept as id 0 and reads back as null.
        long requestId = putRequest(transaction.getRequest());
        record.setRequest(null);
        if (transaction.getId() == 0) {
            // The caller's object keeps this id even if the commit below fails and the record is
            // undone; a retry stores it under the same id.
            transaction.setId(content.nextId++);
        }
        record.setId(transaction.getId());
        content.transactions.put(record.getId(), new Linked<>(record, requestId));
        commit();
    }

    @Override
    public synchronized void save(ServerRequest serverRequest) throws DataAccessException {
        putRequest(serverRequest);
        commit();
    }

    @Override
    public synchronized void save(AdditionalDataTransaction additionalDataTransaction) throws DataAccessException {
        AdditionalDataTransaction record = copy(additionalDataTransaction);
        long requestId = putRequest(additionalDataTransaction.getRequest());
        record.setRequest(null);
        if (additionalDataTransaction.getId() == 0) {
            additionalDataTransaction.setId(content.nextId++);
        }
        record.setId(additionalDataTransaction.getId());
        content.additionalDataTransactions.put(record.getId(), new Linked<>(record, requestId));
        commit();
    }

    /**
     * The store keeps one counter. AddAdditionalDataHandler saves twice per transaction: the
     * counter it read and raised (or a new one when none was stored yet), then a new instance
     * holding the counter of the retrieval reference it issued. The second is kept apart as the
     * last issued reference and does not replace the counter.
     */
    @Override
    public synchronized void save(RefNumberData refNumberData) throws DataAccessException {
        RefNumberData record = copy(refNumberData);
        // Decided before any id is given. With no counter stored, the first save becomes the
        // counter whatever its id; after that only the counter's own id replaces it. Example:
        // counter stored as id 7; saving it again (id 7) replaces it, while a new instance (id 0,
        // then given 8) becomes the last issued reference.
        boolean isCounter = content.refNumber == null || refNumberData.getId() == content.refNumber.getId();
        if (refNumberData.getId() == 0) {
            refNumberData.setId(content.nextId++);
        }
        record.setId(refNumberData.getId());
        if (isCounter) {
            content.refNumber = record;
        } else {
            content.lastIssuedReference = record;
        }
        commit();
    }

    @Override
    public synchronized void save(PendingRequest pendingRequest) throws DataAccessException {
        PendingRequest record = copy(pendingRequest);
        if (pendingRequest.getId() == 0) {
            pendingRequest.setId(content.nextId++);
        }
        record.setId(pendingRequest.getId());
        content.pendingRequests.put(record.getId(), record);
        commit();
    }

    /**
     * The request stays: TeliumService deletes it itself after the transaction. A null transaction
     * (AbortResponseHandler deletes what it looked up without a check) or one never saved is
     * ignored.
     */
    @Override
    public synchronized void delete(Transaction transaction) throws DataAccessException {
        if (transaction == null || content.transactions.remove(transaction.getId()) == null) {
            LOG.debug("No stored transaction to delete: " + transaction);
            return;
        }
        commit();
    }

    @Override
    public synchronized void delete(ServerRequest serverRequest) throws DataAccessException {
        // Transactions that still refer to the request read it back as null.
        if (serverRequest != null && content.requests.remove(serverRequest.getId()) != null) {
            commit();
        }
    }

    /**
     * The request goes with it: TeliumService deletes an additional-data transaction instead of its
     * request, not before it.
     */
    @Override
    public synchronized void delete(AdditionalDataTransaction additionalDataTransaction) throws DataAccessException {
        if (additionalDataTransaction == null) {
            return;
        }
        Linked<AdditionalDataTransaction> linked =
                content.additionalDataTransactions.remove(additionalDataTransaction.getId());
        if (linked != null) {
            // Removed in the same commit, so the pair goes or stays together.
            content.requests.remove(linked.requestId);
            commit();
        }
    }

    @Override
    public synchronized void delete(PendingRequest pendingRequest) throws DataAccessException {
        if (pendingRequest != null && content.pendingRequests.remove(pendingRequest.getId()) != null) {
            commit();
        }
    }

    private Transaction readTransaction(Linked<Transaction> linked) throws DataAccessException {
        Transaction transaction = copy(linked.record);
        transaction.setRequest(readRequest(linked.requestId));
        return transaction;
    }

    private ServerRequest readRequest(long id) throws DataAccessException {
        // Id 0 or an unknown id reads as null.
        ServerRequest serverRequest = content.requests.get(id);
        return serverRequest == null ? null : copy(serverRequest);
    }

    /**
     * Stores a copy of the request, giving the caller's object an id when it has none.
     *
     * @return the request's id, 0 for a null request
     */
    private long putRequest(ServerRequest serverRequest) throws DataAccessException {
        if (serverRequest == null) {
            return 0;
        }
        ServerRequest record = copy(serverRequest);
        if (serverRequest.getId() == 0) {
            serverRequest.setId(content.nextId++);
        }
        record.setId(serverRequest.getId());
        content.requests.put(record.getId(), record);
        return record.getId();
    }

    /**
     * Writes the content to a temporary file and moves it over the store file, so a crash leaves
     * either the old or the new content. When the write fails the change is undone in memory; the
     * id sequence is kept, so an id already handed out is not handed out again.
     */
    private void commit() throws DataAccessException {
        try {
            byte[] bytes = serialize(content);
            // In the same directory as the store file, so the atomic move is a rename within one
            // file system.
            Path temporary = storeFile.resolveSibling(STORE_FILE + ".tmp");
            Files.write(temporary, bytes);
            Files.move(temporary, storeFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            // Only once the move has succeeded does this become the rollback image.
            written = bytes;
        } catch (IOException | DataAccessException e) {
            long nextId = content.nextId;
            content = (Content) deserialize(written);
            // Example: a failed save that handed out id 12 leaves nextId at 13, not back at 12, so
            // the id on the caller's object is never given to another record.
            content.nextId = nextId;
            throw new DataAccessException("Failed to write the data store " + storeFile, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Serializable> T copy(T object) throws DataAccessException {
        // A deep copy by a serialization round trip. Everything a model object holds must be
        // Serializable, or this throws DataAccessException.
        return (T) deserialize(serialize(object));
    }

    private static byte[] serialize(Object object) throws DataAccessException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new DataAccessException("Cannot store " + object.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] bytes) throws DataAccessException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new DataAccessException("Cannot read stored data", e);
        }
    }

    /**
     * Reads the merchant ("merchant.merchantId", "merchant.terminalId"), the acquirers
     * ("acquirer.ID.merchantId"), the card issuers ("issuer.ID.name", ".acquirer", ".prefixes",
     * ".panLengths", ".verifyType" as a VerificationType name, ".service.SHORTNAME" = limit in whole
     * units) and the attributes ("attribute.NAME").
     */
    private void loadReferenceData() {
        Properties properties = new Properties();
        try (InputStream in = FileDataStore.class.getClassLoader().getResourceAsStream(REFERENCE_DATA)) {
            // getResourceAsStream returns null, not an exception, for a missing resource.
            if (in == null) {
                throw new IllegalStateException(REFERENCE_DATA + " is not on the classpath");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + REFERENCE_DATA, e);
        }
        // The merchant is optional, but once merchantId is present, terminalId must be too.
        if (properties.containsKey("merchant.merchantId")) {
            merchant = new Merchant(intValue(properties, "merchant.merchantId"),
                    intValue(properties, "merchant.terminalId"));
        }
        Map<Integer, Acquirer> acquirers = new HashMap<>();
        for (int id : ids(properties, "acquirer.")) {
            acquirers.put(id, new Acquirer(id, value(properties, "acquirer." + id + ".merchantId")));
        }
        for (int id : ids(properties, "issuer.")) {
            String key = "issuer." + id + ".";
            // Acquirers are read first so each issuer can refer to one; an unknown acquirer id
            // stops startup.
            Acquirer acquirer = acquirers.get(intValue(properties, key + "acquirer"));
            if (acquirer == null) {
                throw new IllegalStateException(REFERENCE_DATA + ": " + key + "acquirer names no acquirer");
            }
            List<String> prefixes = new ArrayList<>();
            // Example: "4571, 5019" gives the prefixes "4571" and "5019".
            for (String prefix : value(properties, key + "prefixes").split(",")) {
                prefixes.add(prefix.trim());
            }
            List<Integer> panLengths = new ArrayList<>();
            for (String length : value(properties, key + "panLengths").split(",")) {
                // A non-numeric length throws NumberFormatException, which stops startup.
                panLengths.add(Integer.valueOf(length.trim()));
            }
            // The name must match an enum constant exactly; the issuer keeps the constant's int
            // value.
            int verifyType = VerificationType.valueOf(value(properties, key + "verifyType")).getValue();
            Map<String, CardService> services = new HashMap<>();
            for (String name : properties.stringPropertyNames()) {
                // Example: issuer.2.service.ABC=500 gives service "ABC" with limit 500. An issuer
                // with no service keys gets an empty map.
                if (name.startsWith(key + "service.")) {
                    String shortName = name.substring((key + "service.").length());
                    services.put(shortName, new CardService(shortName, intValue(properties, name)));
                }
            }
            cardIssuers.add(new CardIssuer(id, value(properties, key + "name"), acquirer, prefixes, panLengths,
                    verifyType, services));
        }
        for (String name : properties.stringPropertyNames()) {
            // Names keep any dots after "attribute."; values are trimmed.
            if (name.startsWith("attribute.")) {
                String attributeName = name.substring("attribute.".length());
                attributes.put(attributeName, new Attribute(attributeName, value(properties, name)));
            }
        }
        LOG.info("Reference data: " + merchant + ", " + cardIssuers.size() + " card issuers, attributes "
                + attributes.keySet());
    }

    /**
     * @return the ids N of the keys "PREFIX.N.*", in order
     */
    private static TreeSet<Integer> ids(Properties properties, String prefix) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                String rest = name.substring(prefix.length());
                // The id is the text up to the next dot: "issuer.12.name" gives 12. All keys of
                // one id give the same number, and the set holds it once.
                ids.add(Integer.valueOf(rest.substring(0, rest.indexOf('.'))));
            }
        }
        return ids;
    }

    private static String value(Properties properties, String key) {
        String value = properties.getProperty(key);
        // Blank counts as missing, so every value returned is non-empty and trimmed.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(REFERENCE_DATA + ": " + key + " is missing");
        }
        return value.trim();
    }

    private static int intValue(Properties properties, String key) {
        return Integer.parseInt(value(properties, key));
    }
}
