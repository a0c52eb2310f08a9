package com.obvoza.pospay.client.standin;

import com.obvoza.pospay.client.commons.util.PosPayRequest;
import com.obvoza.pospay.client.core.AsyncPurchaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for MobilePay, the outside payment service behind the asynchronous purchase that runs
 * beside the card transaction, for running the client without it. No customer ever pays here: a
 * started payment waits until it is cancelled, stopped or the client times it out, and then
 * answers unpaid. Only a test's own call to {@link #setPaid(boolean)} makes it answer paid (at
 * once, or as soon as it is called while a payment waits); {@link #setEnabled(boolean)} lets a
 * test switch the service off as a missing configuration would.
 */
@Component
public class MobilePayStandIn implements AsyncPurchaseService {

    private static final Logger LOG = LoggerFactory.getLogger(MobilePayStandIn.class);

    private volatile boolean enabled = true;

    private boolean paid;

    private boolean ended;

    private boolean timedOut;

    @Override
    public boolean isAsyncPaymentEnabled() {
        return enabled;
    }

    /**
     * Blocks until the payment is settled.
     *
     * @return Boolean.TRUE when paid
     */
    @Override
    public synchronized Object start(PosPayRequest request) {
        LOG.info("MobilePay payment requested" + (request == null ? "" : " for " + request.getPosRef()));
        while (!paid && !ended) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                ended = true;
            }
        }
        LOG.info("MobilePay payment " + (paid ? "paid" : timedOut ? "not paid, timed out" : "not paid"));
        return paid;
    }

    /**
     * Gives up the payment; a payment already made cannot be given up.
     */
    @Override
    public synchronized void stop() throws Exception {
        if (paid) {
            throw new IllegalStateException("MobilePay payment is already paid");
        }
        ended = true;
        notifyAll();
    }

    @Override
    public synchronized void cancel() {
        ended = true;
        notifyAll();
    }

    @Override
    public synchronized void setTimedOut() {
        timedOut = true;
    }

    /**
     * Readies a new payment. Whether the customer pays stays as the test set it.
     */
    @Override
    public synchronized void reset() {
        ended = false;
        timedOut = false;
    }

    /**
     * For tests: the customer pays (true) or has not paid (false).
     */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
        notifyAll();
    }

    /**
     * For tests: false makes the service unavailable.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
