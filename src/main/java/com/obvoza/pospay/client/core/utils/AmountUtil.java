package com.obvoza.pospay.client.core.utils;

import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.commons.util.FinancialRequest;

/**
 * Derives the amounts a request sends from the separate amounts of a financial request.
 */
public final class AmountUtil {

    private AmountUtil() {
    }

    /**
     * @return the total of a plain purchase: the purchase amount with the cashback folded in, as
     *         a total (type 0)
     */
    public static Amount getBaseAndCashBackAmount(FinancialRequest request) {
        // Example: amount 1000 with cashback 200 gives 1200. The tip is left out, unlike the total
        // that FinancialUtils builds.
        return new Amount(request.getAmount().getValue() + request.getCashBackAmount().getValue(), 0);
    }

    /**
     * @return the purchase amount alone, without the cashback, as a total (type 0)
     */
    public static Amount getBaseAmount(FinancialRequest request) {
        return new Amount(request.getAmount().getValue(), 0);
    }
}
