package com.obvoza.pospay.client.data;

import com.obvoza.pospay.client.data.model.AdditionalDataTransaction;
import com.obvoza.pospay.client.data.model.Attribute;
import com.obvoza.pospay.client.data.model.BufferedCardData;
import com.obvoza.pospay.client.data.model.CardIssuer;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.data.model.PendingRequest;
import com.obvoza.pospay.client.data.model.RefNumberData;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.Transaction;

/**
 * The client's database: transactions with their requests, buffered card data, additional-data
 * transactions, pending requests and the retrieval reference counter, plus the reference data
 * (merchant, card issuers, attributes).
 * <p>
 * Reads of stored records return copies: a change to a returned object is stored only when it is
 * saved. A save inserts an object that has no id yet and gives it one (on the caller's object), and
 * updates the stored one otherwise. A transaction and an additional-data transaction refer to
 * their request by its id: saving them saves the request as well, and reading them reads the
 * request as it is stored now.
 */
public interface DataStore {

    /**
     * @return the newest transaction of the scope, or null
     */
    Transaction getTransactionInScope(String scope) throws DataAccessException;

    /**
     * @return the current transaction: the newest one not yet completed, whatever its scope, or
     *         null
     */
    Transaction getTransaction() throws DataAccessException;

    /**
     * @return the request with the id, or null
     */
    ServerRequest getRequest(long id) throws DataAccessException;

    /**
     * @return the additional-data transaction of the request with the id, or null
     */
    AdditionalDataTransaction getAdditionalDataTransaction(long requestId) throws DataAccessException;

    /**
     * @return the buffered card data, or null
     */
    BufferedCardData getBufferedCardData() throws DataAccessException;

    /**
     * Stores the card data, replacing any buffered before.
     */
    void saveBufferedCardData(BufferedCardData bufferedCardData) throws DataAccessException;

    /**
     * The next read returns null.
     */
    void deleteBufferedCardData() throws DataAccessException;

    /**
     * @return the parent merchant, or null when the reference data names none
     */
    Merchant getMerchant() throws DataAccessException;

    /**
     * @return the retrieval reference counter, or null before the first one is saved
     */
    RefNumberData getRefNumber() throws DataAccessException;

    /**
     * @throws DataAccessException when the reference data has no attribute of the name
     */
    Attribute getAttribute(String name) throws DataAccessException;

    /**
     * @return all pending requests, oldest first; empty when there are none
     */
    PendingRequest[] getPendingRequests() throws DataAccessException;

    /**
     * Finds the card issuer of a card: the issuer whose PAN prefix begins the PAN (the longest
     * prefix when several do) among the issuers with the issuer id, or among all issuers when the
     * issuer id is 0 or less.
     *
     * @param pan a clear PAN, or a masked one whose leading digits are clear
     * @return the issuer, or null when none matches
     */
    CardIssuer getCardIssuer(String pan, int issuerId) throws DataAccessException;

    /**
     * Saves its request first, so the request already has an id when the transaction is stored. A
     * transaction without a request is stored with none.
     */
    void save(Transaction transaction) throws DataAccessException;

    void save(ServerRequest serverRequest) throws DataAccessException;

    void save(AdditionalDataTransaction additionalDataTransaction) throws DataAccessException;

    /**
     * Only the first counter saved, or later the same one by id, replaces the counter; any other
     * instance is kept apart as the last issued reference.
     */
    void save(RefNumberData refNumberData) throws DataAccessException;

    /**
     * Pending requests read back oldest first, by the order their ids were given.
     */
    void save(PendingRequest pendingRequest) throws DataAccessException;

    /**
     * Deletes the transaction but not its request. A null or never saved transaction is ignored.
     */
    void delete(Transaction transaction) throws DataAccessException;

    /**
     * Transactions that still refer to the request then read it as null.
     */
    void delete(ServerRequest serverRequest) throws DataAccessException;

    /**
     * Deletes the additional-data transaction together with its request.
     */
    void delete(AdditionalDataTransaction additionalDataTransaction) throws DataAccessException;

    /**
     * A null or never saved pending request is ignored.
     */
    void delete(PendingRequest pendingRequest) throws DataAccessException;
}
