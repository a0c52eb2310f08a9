package com.obvoza.pospay.client.services;

import com.obvoza.pospay.client.data.model.Transaction;

import org.springframework.stereotype.Service;

/**
 * Remembers the transaction that a new one replaced, so that the next transaction can be checked
 * against it for a duplicate.
 */
@Service
public class TransactionManagementService {

    /**
     * The field is volatile so that a transaction set on one thread is seen on another. The
     * methods only read and write it, with no lock.
     */
    private volatile Transaction previous;

    /**
     * Keeps the transaction that is about to be deleted to make room for a new one.
     */
    public void setPrevious(Transaction previous) {
        this.previous = previous;
    }

    /**
     * @return the transaction before the current one, or null when none was replaced since the
     *         client started
     */
    public Transaction getPrevious() {
        return previous;
    }
}
