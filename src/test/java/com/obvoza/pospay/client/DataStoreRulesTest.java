/*
 * Checks DataStore, ManualCardValidatorImpl, CardUtils and P44DataParser on the beans of a client
 * session over a temporary data directory. The store tests open two sessions one after the other
 * on the same directory, so what the first saves must be found by the second after the restart.
 * Covered are ids, transactions by scope and without scope, requests, pending requests, the
 * reference counter, card checks against issuers and the parsing of P44 sub-fields.
 */
package com.obvoza.pospay.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.P44Data;
import com.obvoza.pospay.client.data.P44DataParser;
import com.obvoza.pospay.client.data.PendingRequestHelper;
import com.obvoza.pospay.client.data.exceptions.ValidatorException;
import com.obvoza.pospay.client.data.model.AcquirerResponse;
import com.obvoza.pospay.client.data.model.AdditionalDataRequest;
import com.obvoza.pospay.client.data.model.PendingRequest;
import com.obvoza.pospay.client.data.model.RefNumberData;
import com.obvoza.pospay.client.data.model.ReversalInvocation;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;
import com.obvoza.pospay.client.data.util.CardUtils;
import com.obvoza.pospay.client.services.ManualCardValidatorImpl;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data store's contract (gaps/data.md §6), the card checks and the P44 parser, on the client's
 * own beans.
 */
class DataStoreRulesTest {

    @TempDir
    Path dataDir;

    @Test
    void storeSavesFindsAndKeepsItsContentAcrossARestart() throws Exception {
        // Ids are kept outside the first session so the second can look them up after the restart.
        long transactionId;
        long requestId;
        long additionalId;
        try (ClientSession client = new ClientSession(dataDir, null, null)) {
            DataStore store = client.context().getBean(DataStore.class);
            Transaction done = new Transaction("myntsdi");
            done.setCompleted(true);
            store.save(done);
            ServerRequest request = new ServerRequest();
            Transaction transaction = new Transaction("myntsdi");
            transaction.setRequest(request);
            store.save(transaction);
            requestId = request.getId();
            transactionId = transaction.getId();
            // Saving a transaction also gives its request an id; every id is above zero and the
            // two transactions get different ids.
            assertTrue(done.getId() > 0 && requestId > 0 && transactionId > 0 && transactionId != done.getId());
            request.setAuthCode("123456");
            // Saving the request again keeps its id, and the transaction read by scope carries the
            // new auth code.
            store.save(request);
            assertEquals(requestId, request.getId());
            assertEquals("123456", store.getTransactionInScope("myntsdi").getRequest().getAuthCode());
            assertEquals(transactionId, store.getTransactionInScope("myntsdi").getId());
            assertEquals(transactionId, store.getTransaction().getId());
            assertNull(store.getTransactionInScope("async"));

            // A new request instance with the same id and a response, saved through the transaction.
            ReversalInvocation reversal = new ReversalInvocation();
            // A different request object carrying the old id, saved through the transaction,
            // replaces the stored request: after the restart it reads back as a ReversalInvocation
            // with orgStan 42.
            reversal.setId(requestId);
            reversal.setOrgStan(42);
            transaction.setRequest(reversal);
            transaction.setResponse(new AcquirerResponse());
            transaction.setCompleted(true);
            store.save(transaction);
            assertEquals(transactionId, transaction.getId());
            // Once completed, the transaction is no longer returned by getTransaction, which then
            // returns the unscoped one saved next; getTransactionInScope still finds the completed
            // one.
            assertNull(store.getTransaction());
            Transaction unscoped = new Transaction();
            store.save(unscoped);
            assertEquals(unscoped.getId(), store.getTransaction().getId());
            assertEquals(transactionId, store.getTransactionInScope("myntsdi").getId());

            // The additional data request refers to the earlier request by its id.
            AdditionalDataRequest additional = new AdditionalDataRequest(new ServerRequest(), new Date(), requestId);
            store.save(additional);
            additionalId = additional.getId();
            // Deleting null must not fail; the completed transaction is deleted before the
            // restart.
            store.delete((Transaction) null);
            store.delete(done);
        }
        try (ClientSession client = new ClientSession(dataDir, null, null)) {
            DataStore store = client.context().getBean(DataStore.class);
            Transaction transaction = store.getTransactionInScope("myntsdi");
            assertEquals(transactionId, transaction.getId());
            assertInstanceOf(AcquirerResponse.class, transaction.getResponse());
            assertEquals(42, assertInstanceOf(ReversalInvocation.class, transaction.getRequest()).getOrgStan());
            assertInstanceOf(AdditionalDataRequest.class, store.getRequest(additionalId));
            // Deleting the transaction leaves its request stored and still readable by id.
            store.delete(transaction);
            assertNull(store.getTransactionInScope("myntsdi"));
            assertInstanceOf(ReversalInvocation.class, store.getRequest(requestId));
            Transaction next = new Transaction("myntsdi");
            store.save(next);
            // Ids continue above every id issued before the restart, the additional request's
            // included.
            assertTrue(next.getId() > additionalId);
        }
    }

    @Test
    void pendingRequestsAndTheReferenceCounterOutliveTheStore() throws Exception {
        try (ClientSession client = new ClientSession(dataDir, null, null)) {
            DataStore store = client.context().getBean(DataStore.class);
            PendingRequestHelper helper = client.context().getBean(PendingRequestHelper.class);
            // Two pending requests of types 2 and 0 are created in the first session and must be
            // read back after the restart in creation order.
            helper.createPendingRequest(2, -1, null);
            helper.createPendingRequest(0, 7, "data");
            RefNumberData counter = new RefNumberData();
            counter.setRefNumber(9999);
            store.save(counter);
            RefNumberData issued = new RefNumberData();
            issued.setRefNumber(10019999);
            // A second counter with 10019999 is saved, yet getRefNumber must still report 9999.
            store.save(issued);
            assertEquals(9999, store.getRefNumber().getRefNumber());
        }
        try (ClientSession client = new ClientSession(dataDir, null, null)) {
            DataStore store = client.context().getBean(DataStore.class);
            PendingRequest[] pending = store.getPendingRequests();
            // Oldest first; the server's LOG type 2 is the run's 1.
            assertArrayEquals(new int[]{1, 0}, Arrays.stream(pending).mapToInt(PendingRequest::getType).toArray());
            // Deleting the oldest pending request leaves one; the counter can then be set back to
            // 1 and read back.
            store.delete(pending[0]);
            assertEquals(1, store.getPendingRequests().length);
            RefNumberData counter = store.getRefNumber();
            assertEquals(9999, counter.getRefNumber());
            counter.setRefNumber(1);
            store.save(counter);
            assertEquals(1, store.getRefNumber().getRefNumber());
        }
    }

    @Test
    void cardsAreCheckedAgainstTheirIssuer() throws Exception {
        try (ClientSession client = new ClientSession(dataDir, null, null)) {
            DataStore store = client.context().getBean(DataStore.class);
            ManualCardValidatorImpl validator = client.context().getBean(ManualCardValidatorImpl.class);
            // A valid PAN starting with 4 with expiry 4912 resolves to issuer 1, and one starting
            // with 7080 with an empty expiry to issuer 3.
            assertEquals(1, validator.createTrack("4111111111111111", "4912").getCardIssuer().getAcquirerIssuerId());
            assertEquals(3, validator.createTrack("7080123456789013", "").getCardIssuer().getAcquirerIssuerId());
            // Each card must be rejected: a changed last digit, fifteen digits, expiries 2001 and
            // 4913, a leading 9, and a letter in the PAN.
            for (String[] card : new String[][]{{"4111111111111112", "4912"}, {"411111111111116", "4912"},
                    {"4111111111111111", "2001"}, {"4111111111111111", "4913"}, {"9111111111111111", null},
                    {"41111111111x1111", null}}) {
                assertThrows(ValidatorException.class, () -> validator.createTrack(card[0], card[1]), card[0]);
            }
            // A masked PAN still resolves to issuer 1 when the second argument is 1, and to
            // nothing when it is 2.
            assertEquals(1, CardUtils.getCardIssuer("411111******1111", 1, store).getAcquirerIssuerId());
            assertNull(CardUtils.getCardIssuer("411111******1111", 2, store));
        }
    }

    @Test
    void p44SubFieldsAreReadOrNothingIs() {
        P44DataParser parser = new P44DataParser();
        // Each sub-field is a two-digit tag, a two-digit length and that many characters: 01 06
        // PA0012, 99 02 xx (a tag with no field here, skipped), 02 03 TOK, 03 12 OWNER-000001, 04
        // 08 APPROVED.
        P44Data data = parser.parse("0106PA00129902xx0203TOK0312OWNER-000001" + "0408APPROVED");
        assertEquals("PA0012", data.getPreAuthID());
        assertEquals("TOK", data.getCardToken());
        assertEquals("OWNER-000001", data.getCardOwnerID());
        assertEquals("APPROVED", data.getResponseText());
        assertNull(parser.parse(null));
        // "0110AB" announces ten characters but has two, and "01" has no length, so each gives
        // null rather than a partial result.
        assertNull(parser.parse("0110AB"));
        assertNull(parser.parse("01"));
    }
}
