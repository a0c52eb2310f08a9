/*
 * Converts a terminal CompleteResponse into the server-side model. createServerResponse copies the
 * status code, status text and response code into an AcquirerResponse. mergeServerRequest first
 * copies the partial request through cloneServerRequest, which keeps a ReversalInvocation subtype,
 * rebuilds the amounts and clones the track. It then lays fields from the response over the copy,
 * builds the track with generateTrack and, except for reversals, adjusts the amount set.
 */
package com.obvoza.pospay.client.telium.adapter;

import com.obvoza.pospay.client.commons.util.Amount;
import com.obvoza.pospay.client.data.model.AcquirerResponse;
import com.obvoza.pospay.client.data.model.ReversalInvocation;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.model.ServerResponse;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.telium.interfaceconstants.OnlineIndicator;
import com.obvoza.pospay.client.telium.response.CompleteResponse;

import org.apache.commons.lang.SerializationUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class CompleteResponseAdapter {

    public static ServerResponse createServerResponse(CompleteResponse response) {
        AcquirerResponse acquirerResponse = new AcquirerResponse();
        acquirerResponse.setStatusCode(response.getTransactionStatus().getValue());
        acquirerResponse.setStatusText(response.getTransactionStatusText());
        acquirerResponse.setResponseCode(response.getAuthorizationResponseCode());
        return acquirerResponse;
    }

    public static ServerRequest mergeServerRequest(ServerRequest partialRequest,
            CompleteResponse response) {

        ServerRequest newServerRequest = cloneServerRequest(partialRequest);
        newServerRequest.setAuthCode(response.getAuthorizationCode());
        if (response.getPosEntryMode() != null) {
            String posEntryMode = response.getPosEntryMode();
            // A non-numeric entry mode throws NumberFormatException out of this method; a null one
            // leaves the cloned entry mode unchanged.
            int entryMode = Integer.parseInt(posEntryMode);
            newServerRequest.setEntryMode(entryMode);
        }
        newServerRequest.setIssuerId(response.getIssuerId());
        // ONLINE gives 0, and every other indicator, null included, gives 1.
        int onlineMode = response.getOnlineIndicator() == OnlineIndicator.ONLINE ? 0 : 1;
        newServerRequest.setOfflineMode(onlineMode);
        newServerRequest.setPosReference(partialRequest.getPosReference());
        newServerRequest.setSession(response.getSessionNumber());
        newServerRequest.setStan(response.getTransactionSTAN());
        // generateTrack returns null when the response has no masked PAN, which clears the track
        // data on the merged request.
        newServerRequest.setTrackData(generateTrack(newServerRequest,response));
        // cloneServerRequest does not copy the loyalty PAN, so it is taken from the partial
        // request here.
        newServerRequest.setLoyaltyPan(partialRequest.getLoyaltyPan());
        // Reversals keep their amounts exactly as cloned; the tip, surcharge, cashback and balance
        // rules below apply only to other requests.
        if  (newServerRequest instanceof ReversalInvocation) {
            return newServerRequest;
        }

        Set<Amount> amounts = newServerRequest.getAmounts();
        // Type 2 holds the tip and type 5 the surcharge. Each is added only when the response
        // value is positive and the request has none of that type yet, so a request that already
        // carries a tip keeps it and its total.
        if (response.getAmountTip() > 0 && newServerRequest.getAmountByType(amounts, 2) == 0) {
            addAmountToTotal(response.getAmountTip(), newServerRequest, amounts, 2);
        }

        if (response.getAmountSurcharge() > 0 && newServerRequest.getAmountByType(amounts, 5) == 0) {
            addAmountToTotal(response.getAmountSurcharge(), newServerRequest, amounts, 5);
        }

        // Cashback is added as type 1 without changing the total and without checking for an
        // existing cashback entry.
        if (response.getAmountCashback() > 0) {
            Amount cashbackAmount = new Amount(response.getAmountCashback(), 1);
            amounts.add(cashbackAmount);
        }

        // A balance inquiry keeps only the authorized amount, as total amount
        if ("Balance".equals(newServerRequest.getServiceName())) {
            amounts.clear();
            amounts.add(new Amount(response.getAmountAuthorized(), 0));
        }
        newServerRequest.setAmounts(amounts);
        
        return newServerRequest;
    }

    /**
     * Adds the amount and raises the type 0 total by it. For example, a total of 10000 and a tip
     * of 500 add a tip entry of 500, then the 10000 total is removed and 10500 is added as the new
     * total.
     */
    private static void addAmountToTotal(int amountValue, ServerRequest newServerRequest, Set<Amount> amounts,
            int amountType) {
        Amount amount = new Amount(amountValue, amountType);
        amounts.add(amount);
        // Update the total amount
        int totalAmount = newServerRequest.getAmountByType(newServerRequest.getAmounts(), 0);
        amounts.remove(new Amount(totalAmount, 0));
        amounts.add(new Amount(totalAmount + amount.getValue(), 0));
    }

    /**
     * Starts from a plain ServerRequest and, for a reversal, swaps in a ReversalInvocation copy
     * that carries the reversal-only fields, so the common fields below are set on whichever type
     * is returned.
     */
    private static ServerRequest cloneServerRequest(ServerRequest originalServerRequest) {

        // We must know what kind of object we actually have, not just "ServerRequest"
        ServerRequest newServerRequest = new ServerRequest();
        if (originalServerRequest instanceof ReversalInvocation) {
            newServerRequest = cloneReversalInvocation((ReversalInvocation) originalServerRequest);
        }

        // Now, since we base our clones on ServerRequest, we have to do the copying here
        newServerRequest.setId(originalServerRequest.getId());
        newServerRequest.setAcqId(originalServerRequest.getAcqId());
        newServerRequest.setAdditionalDataItems(originalServerRequest.getAdditionalDataItems());
        Set<Amount> amounts = originalServerRequest.getAmounts();
        // Amounts are rebuilt as new Amount objects in a new HashSet, so mergeServerRequest can
        // add and remove entries without touching the partial request's set; a null set leaves the
        // new request's default.
        if (amounts != null) {
            Set<Amount> newAmounts = new HashSet<Amount>();
            for (Amount amount : amounts) {
                Amount newAmount = new Amount();
                newAmount.setType(amount.getType());
                newAmount.setValue(amount.getValue());
                newAmounts.add(newAmount);
            }
            newServerRequest.setAmounts(newAmounts);
        }
        newServerRequest.setAuthCode(originalServerRequest.getAuthCode());
        newServerRequest.setCashierRef(originalServerRequest.getCashierRef());
        newServerRequest.setConditionCode(originalServerRequest.getConditionCode());
        newServerRequest.setCurrency(originalServerRequest.getCurrency());
        newServerRequest.setEntryMode(originalServerRequest.getEntryMode());
        newServerRequest.setIssuerId(originalServerRequest.getIssuerId());
        newServerRequest.setOfflineAttempts(originalServerRequest.getOfflineAttempts());
        newServerRequest.setOfflineMode(originalServerRequest.getOfflineMode());
        newServerRequest.setPinPadProfile(originalServerRequest.getPinPadProfile());
        newServerRequest.setPosReference(originalServerRequest.getPosReference());
        newServerRequest.setPreAuthCode(originalServerRequest.getPreAuthCode());
        newServerRequest.setProcessingCode(originalServerRequest.getProcessingCode());
        newServerRequest.setProcessStart(originalServerRequest.getProcessStart());
        newServerRequest.setServiceName(originalServerRequest.getServiceName());
        newServerRequest.setSession(originalServerRequest.getSession());
        newServerRequest.setShiftNum(originalServerRequest.getShiftNum());
        newServerRequest.setStan(originalServerRequest.getStan());
        newServerRequest.setTimeout(originalServerRequest.getTimeout());
        // The Track is copied, so generateTrack leaves the original request's track unchanged.
        newServerRequest.setTrackData((Track) SerializationUtils.clone(originalServerRequest.getTrackData()));
        newServerRequest.setVerifyMethod(originalServerRequest.getVerifyMethod());
        newServerRequest.setCardOwnerID(originalServerRequest.getCardOwnerID());
        return newServerRequest;
    }

    /**
     * Copies only the reversal-specific fields plus the acquirer id; cloneServerRequest copies the
     * rest.
     */
    private static ServerRequest cloneReversalInvocation(ReversalInvocation originalReq) {
        ReversalInvocation newReq = new ReversalInvocation();
        newReq.setOrgStan(originalReq.getOrgStan());
        newReq.setAcqId(originalReq.getAcqId());
        newReq.setOrgTxnDate(originalReq.getOrgTxnDate());
        newReq.setOriginalServiceName(originalReq.getOriginalServiceName());
        newReq.setOriginalOfflineMode(originalReq.getOriginalOfflineMode());
        newReq.setOriginalId(originalReq.getOriginalId());
        return newReq;
    }


    /**
     * The request passed in should already hold its own track copy, because an existing track is
     * changed in place rather than replaced.
     */
    static Track generateTrack(ServerRequest serverRequest, CompleteResponse response) {
        if (response.getMaskedPan()==null) {
            return null;
        }
        Track track = serverRequest.getTrackData();
        if (track == null) {
            track = new Track();
        }
        // Keep an existing unmasked pan from the request
        if (track.getPan() == null || track.getPan().indexOf("*") != -1) {
            track.setPan(response.getMaskedPan());
        }
        // The card name is always overwritten, even with null, while the expiry date and AID
        // change only when the response has them.
        track.setCardName(response.getPayementApplicationLabel());
        if(response.getApplicationExpiryDate()!=null){
            // yyMM gives a two-digit year followed by a two-digit month.
            DateFormat format = new SimpleDateFormat("yyMM");
            track.setExpireDate(format.format(response.getApplicationExpiryDate()));
        }
        if(response.getApplicationId()!=null){
            track.setAid(response.getApplicationId());
        }
        return track;
    }

}
