package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.data.model.ReversalInvocation;
import com.obvoza.pospay.client.data.model.ServerRequest;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds manual reversals.
 */
@Component
public class ReversalUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ReversalUtils.class);

    private static final String SERVICE_NAME = "ManReversal";

    /**
     * The reversal carries what identifies the original (its id, STAN, time, service, offline
     * mode and acquirer) and repeats its card, amounts, currency and POS reference, since it undoes
     * exactly that transaction.
     */
    public ReversalInvocation createReversal(ServerRequest original) {
        ReversalInvocation reversal = new ReversalInvocation();
        reversal.setServiceName(SERVICE_NAME);
        reversal.setOriginalId(original.getId());
        reversal.setOriginalServiceName(original.getServiceName());
        reversal.setOrgStan(original.getStan());
        // The original's process start is sent as the original transaction time.
        reversal.setOrgTxnDate(original.getProcessStart());
        reversal.setOriginalOfflineMode(original.getOfflineMode());
        reversal.setAcqId(original.getAcqId());

        // The amounts are copied into new Amount objects, so the reversal's set is separate from
        // the original's. getAmounts must not be null.
        Set<Amount> amounts = new HashSet<>();
        for (Amount amount : original.getAmounts()) {
            amounts.add(new Amount(amount.getValue(), amount.getType()));
        }
        reversal.setAmounts(amounts);
        reversal.setTrackData(original.getTrackData());
        reversal.setPosReference(original.getPosReference());
        reversal.setCurrency(original.getCurrency());

        LOG.debug("Created " + reversal);
        return reversal;
    }
}
