package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.commons.util.FinancialRequest;
import com.obvoza.pospay.client.commons.util.ManualCardData;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.util.Track;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds the server request that a financial service stores for its transaction.
 */
@Component
public class FinancialUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FinancialUtils.class);

    /** Entry modes of a server request: keyed in, or read by the terminal. */
    private static final int ENTRY_MODE_KEYED = 0;
    /**
     * Any request without a keyed-in PAN gets this mode, including one that pays with a card
     * token.
     */
    private static final int ENTRY_MODE_READ = 1;

    /**
     * The processing code of each service, used when the caller passes none.
     */
    private static final Map<String, String> PROCESSING_CODES = new HashMap<>();

    static {
        // Several services share a code: Activation and VoidActivation both use 12, and Purchase
        // and the pre-authorisation follow-ups all use 00. The code alone therefore does not
        // identify the service.
        PROCESSING_CODES.put("Purchase", "00");
        PROCESSING_CODES.put("PurchaseWithCashBack", "09");
        PROCESSING_CODES.put("Return", "20");
        PROCESSING_CODES.put("Deposit", "21");
        PROCESSING_CODES.put("Balance", "31");
        PROCESSING_CODES.put("Withdrawal", "01");
        PROCESSING_CODES.put("Activation", "12");
        PROCESSING_CODES.put("VoidActivation", "12");
        PROCESSING_CODES.put("Verification", "4");
        PROCESSING_CODES.put("PreAuth", "30");
        PROCESSING_CODES.put("PreAuthAdjust", "00");
        PROCESSING_CODES.put("ClosePreAuth", "00");
        PROCESSING_CODES.put("DeletePreAuth", "00");
        PROCESSING_CODES.put("RecurringPaymentCardToken", "50");
        PROCESSING_CODES.put("Cash", "46");
    }

    /**
     * The total (type 0) is what the customer is charged: the purchase amount with cashback and
     * tip; cashback, tip and loyalty cash are also kept as amounts of their own types when given.
     * The track is the card the service already knows (a keyed-in loyalty card); without one, a
     * keyed-in card of the request becomes the track.
     *
     * @param processingCode the service's processing code, or null for the code of the service
     * @param track the card of the request, or null
     */
    public ServerRequest createRequest(String serviceName, String processingCode, FinancialRequest request,
            Track track) {
        ServerRequest serverRequest = new ServerRequest();
        serverRequest.setServiceName(serviceName);
        // A service missing from the map, with no code passed, gets a null processing code.
        serverRequest.setProcessingCode(processingCode != null ? processingCode : PROCESSING_CODES.get(serviceName));
        serverRequest.setPosReference(request.getPosRef());
        serverRequest.setAmounts(createAmounts(request));
        serverRequest.setCurrency(request.getCurrency());
        serverRequest.setLoyaltyPan(request.getLoyaltyPan());
        serverRequest.setCardToken(request.getCardToken());
        serverRequest.setArn(request.getArn());
        serverRequest.setRecurring(request.isRecurring());

        Track manualTrack = createManualTrack(request.getManualCardData());
        // The entry mode depends only on a keyed-in PAN, not on the track passed in. With both,
        // the mode is keyed while the passed track is the one stored.
        serverRequest.setEntryMode(manualTrack != null ? ENTRY_MODE_KEYED : ENTRY_MODE_READ);
        serverRequest.setTrackData(track != null ? track : manualTrack);

        LOG.debug("Created " + serverRequest);
        return serverRequest;
    }

    private Set<Amount> createAmounts(FinancialRequest request) {
        // Every amount of the request must be present, with a zero value when unused, since each
        // is read without a null check.
        int cashback = request.getCashBackAmount().getValue();
        int tip = request.getTipAmount().getValue();
        int cash = request.getCashAmount().getValue();

        Set<Amount> amounts = new HashSet<>();
        // Example: purchase 1000, cashback 200 and tip 50 give a total of 1250 (type 0), plus 200
        // (type 1) and 50 (type 2). Loyalty cash (type 6) is never added to the total.
        amounts.add(new Amount(request.getAmount().getValue() + cashback + tip, 0));
        if (cashback > 0) {
            amounts.add(new Amount(cashback, 1));
        }
        if (tip > 0) {
            amounts.add(new Amount(tip, 2));
        }
        if (cash > 0) {
            amounts.add(new Amount(cash, 6));
        }
        return amounts;
    }

    /**
     * @return the keyed-in card with its expiry as YYMM, or null when no PAN was keyed in
     */
    private Track createManualTrack(ManualCardData manualCardData) {
        // A blank PAN counts as none, so the request is taken as read by the terminal.
        if (manualCardData == null || manualCardData.getPan() == null || manualCardData.getPan().trim().isEmpty()) {
            return null;
        }
        Track track = new Track();
        track.setPan(manualCardData.getPan().trim());
        String expiry = manualCardData.getExpiry();
        if (expiry != null && expiry.trim().matches("\\d{4}")) {
            // Keyed in as printed on the card (MMYY); the card data keeps it as YYMM.
            expiry = expiry.trim();
            // Example: 0927 is stored as 2709. Only the four digits are checked, so a month such
            // as 13 passes.
            track.setExpireDate(expiry.substring(2, 4) + expiry.substring(0, 2));
        } else if (expiry != null) {
            // The PAN is still used, and the track simply has no expiry.
            LOG.warn("Ignoring the keyed-in expiry date '" + expiry + "', it is not MMYY");
        }
        return track;
    }
}
