package com.obvoza.pospay.client.core;

/**
 * A purchase paid outside the card terminal (MobilePay), run beside the card transaction by the
 * {@link EmbeddedServiceRunner}. Its start blocks until the payment is settled and returns
 * {@code Boolean.TRUE} when the customer paid. Stopping it asks the payment service to give up the
 * payment, which it may refuse by throwing; cancelling it ends it without asking.
 */
public interface AsyncPurchaseService extends PospayService, Cancellable {

    /**
     * @return false when the payment service cannot be used, for example for want of settings
     */
    boolean isAsyncPaymentEnabled();

    /**
     * Marks the payment as abandoned because the client stopped waiting for it.
     */
    void setTimedOut();
}
