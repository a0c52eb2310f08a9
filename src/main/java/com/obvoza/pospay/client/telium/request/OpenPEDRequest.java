package com.obvoza.pospay.client.telium.request;

/**
 * Opens the PIN entry device before the amount is known (pinBeforeAmount): a purchase transaction
 * (MANCMD_TRANSACTION) with the given amount, 0 while no amount is known yet. The purchase that
 * follows carries the real amount.
 */
public class OpenPEDRequest extends PurchaseRequest {

    public OpenPEDRequest(int amount) {
        // The amount can be 0 here while the real one is still unknown.
        super(amount);
    }
}
