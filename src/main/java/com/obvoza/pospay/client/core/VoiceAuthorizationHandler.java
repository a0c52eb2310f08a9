package com.obvoza.pospay.client.core;

import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;

/**
 * Obtains the authorisation code of a transaction the issuer referred to voice authorisation.
 */
public interface VoiceAuthorizationHandler {

    /**
     * @param pan the card number, or null to take it from the current transaction
     * @param referralPhoneNumber the number the cashier must call
     * @return the code, or null when none was obtained
     */
    String getAuthorizationCode(String pan, String referralPhoneNumber) throws TransactionRejectedException;
}
