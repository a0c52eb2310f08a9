/*
 * Turns a terminal's CompleteResponse into an integer result code, or throws
 * TransactionRejectedException when the transaction did not succeed. A reversal is decided by the
 * transaction status alone. Any other response is split by online indicator into an online path
 * and an offline path, and each path is then split by whether the status is STATUS_OK. Approvals
 * choose a code from the identity-check option and the id method, and fall back to IdMethod's
 * parse helpers. Declines go through TransactionStatus.dispatchDeclinedEvent, and if that returns
 * normally a rejection with 1561 is thrown. The class keeps no state between calls.
 */
package com.obvoza.pospay.client.telium.adapter.impl;

import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;
import com.obvoza.pospay.client.events.EventUtils;
import com.obvoza.pospay.client.telium.adapter.CompleteEventAdapter;
import com.obvoza.pospay.client.telium.interfaceconstants.AuthorizationMethod;
import com.obvoza.pospay.client.telium.interfaceconstants.CustomerIdentityCheckRequestedOption;
import com.obvoza.pospay.client.telium.interfaceconstants.IdMethod;
import com.obvoza.pospay.client.telium.interfaceconstants.OnlineIndicator;
import com.obvoza.pospay.client.telium.interfaceconstants.TransactionStatus;
import com.obvoza.pospay.client.telium.response.CompleteResponse;

import org.springframework.stereotype.Component;

@Component("completeEventAdapter")
public class CompleteEventAdapterImpl implements CompleteEventAdapter {

    @Override
    public int createCompleteEvent(CompleteResponse completeResponse) throws TransactionException{

        // Delegates to the two-argument overload, so this call always takes the non-reversal path.
        return createCompleteEvent(completeResponse,false);

    }

    @Override
    public int createCompleteEvent(CompleteResponse completeResponse, boolean isReversal) throws TransactionException {
        // In a reversal only the status is read: STATUS_OK gives 1710 and any other status, null
        // included, gives 1543.
        if (isReversal) {
            if (completeResponse.getTransactionStatus() == TransactionStatus.STATUS_OK) {
                return  1710;
            } else {
                return 1543;
            }
        }
        OnlineIndicator onlineIndicator = completeResponse.getOnlineIndicator();
        // Any indicator other than ONLINE, null included, goes down the offline path.
        if (isEqual(onlineIndicator, OnlineIndicator.ONLINE)) {
            return dispatchOnlineEvent(completeResponse);
        } else {
            return dispatchOfflineEvent(completeResponse);
        }
    }

    private int dispatchOnlineEvent(CompleteResponse completeResponse) throws TransactionException {
        TransactionStatus transactionStatus = completeResponse.getTransactionStatus();

        if (isEqual(transactionStatus, TransactionStatus.STATUS_OK)) {
            return dispatchOnlineApprovedEvent(completeResponse);
        } else {
            dispatchOnlineDeclinedEvent(completeResponse);
            // Reached only if dispatchOnlineDeclinedEvent returns without throwing, so a non-OK
            // online status never produces a return value.
            throw new TransactionRejectedException(1561, "Could not decide outcome of the transaction.");
        }
    }

    private int dispatchOnlineApprovedEvent(CompleteResponse completeOnlineResponse) {
        IdMethod idMethod = completeOnlineResponse.getIdMethod();
        CustomerIdentityCheckRequestedOption customerIdentityCheckRequestedOption = completeOnlineResponse
                .getCustomerIdentityCheckRequestedOption();

        // Only a REQUIRED identity check combined with SIGNATURE or NO_CVM_PERFORMED gets a fixed
        // code here; every other combination is mapped by IdMethod.parseOnlineApprovedEvent.
        if (isEqual(customerIdentityCheckRequestedOption, CustomerIdentityCheckRequestedOption.REQUIRED)) {
            if (isEqual(idMethod, IdMethod.SIGNATURE)) {
                return 1707;
            } else if (isEqual(idMethod, IdMethod.NO_CVM_PERFORMED)) {
                return 1706;
            }
        }
        return IdMethod.parseOnlineApprovedEvent(idMethod.getValue());
    }

    private void dispatchOnlineDeclinedEvent(CompleteResponse completeOnlineResponse) throws TransactionException {
        TransactionStatus transactionStatus = completeOnlineResponse.getTransactionStatus();

        // Statuses are compared by numeric value, so any status carrying the same value as
        // STATUS_ERR_BBS_REJECTED takes this branch.
        if (transactionStatus.getValue() == TransactionStatus.STATUS_ERR_BBS_REJECTED.getValue()) { // Online rejected
            if (completeOnlineResponse.getAuthorizationMethod() == AuthorizationMethod.REJECTED_BEFORE_AUTH) {
                throw new TransactionRejectedException(1561, "Transaction was rejected by the terminal");
            } else {
                throw new TransactionRejectedException(getRejectedByAcquirerEvent(completeOnlineResponse),
                                                       "Transaction was online rejected by acquirer");
            }
        }

        // Every status other than the rejected one is passed on with true, which marks the online
        // path; the offline path passes false.
        TransactionStatus.dispatchDeclinedEvent(transactionStatus.getValue(), true);
    }

    private int dispatchOfflineEvent(CompleteResponse completeOfflineResponse) throws TransactionException {
        TransactionStatus transactionStatus = completeOfflineResponse.getTransactionStatus();
        if (isEqual(transactionStatus, TransactionStatus.STATUS_OK)) {
            return dispatchOfflineApprovedEvent(completeOfflineResponse);
        } else {
            TransactionStatus.dispatchDeclinedEvent(completeOfflineResponse.getTransactionStatus().getValue(), false);
            throw new TransactionRejectedException(1561, "Could not decide outcome of the transaction.");
        }
    }

    private int dispatchOfflineApprovedEvent(CompleteResponse completeOfflineResponse) {
        IdMethod idMethod = completeOfflineResponse.getIdMethod();
        CustomerIdentityCheckRequestedOption customerIdentityCheckRequestedOption = completeOfflineResponse
                .getCustomerIdentityCheckRequestedOption();

        // Unlike the online path, any id method except NO_CVM_PERFORMED gives 1702 when the
        // identity check is REQUIRED, SIGNATURE included.
        if (!isEqual(idMethod, IdMethod.NO_CVM_PERFORMED)
            && isEqual(customerIdentityCheckRequestedOption, CustomerIdentityCheckRequestedOption.REQUIRED)) {
            return 1702;
        }

        return IdMethod.parseOfflineApprovedEvent(idMethod.getValue());
    }

    /**
     * Compares by reference, so two nulls count as equal and a null never matches a real constant.
     */
    private boolean isEqual(Enum enumValue, Enum other) {
        return enumValue == other;
    }

    private boolean enumContains(Enum enumValue, Enum... enums) {
        for (Enum candidate : enums) {
            if (enumValue == candidate) {
                return true;
            }
        }
        return false;
    }

    private int getRejectedByAcquirerEvent(CompleteResponse completeOnlineResponse) {
        String acquirerResponseCode = completeOnlineResponse.getAuthorizationResponseCode();
        int completeEvent = EventUtils.getEventId(acquirerResponseCode);
        // Only codes from 1000 to 1998 are kept; for example 500 or 1999 both become 1512, while
        // 1523 is returned as it is.
        if (completeEvent < 1000 || completeEvent >= 1999) {
            completeEvent = 1512;
        }
        return completeEvent;
    }
}
