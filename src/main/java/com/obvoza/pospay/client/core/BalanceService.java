package com.obvoza.pospay.client.core;

import org.springframework.stereotype.Component;

/**
 * The core's balance inquiry for a keyed-in card, sent straight to the payment server. The server
 * reports the balance, which becomes the total of the stored request and so shows on the receipt.
 */
@Component
public class BalanceService extends BasisFinancialService {

    /**
     * This name must equal the service name of the prepared request, or start rejects the
     * transaction as not prepared.
     */
    @Override
    protected String getServiceName() {
        return "Balance";
    }
}
