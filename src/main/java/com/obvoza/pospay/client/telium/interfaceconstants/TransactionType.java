/*
 * Names the transaction type codes and maps a numeric code back to its constant through a map that
 * is filled on first use.
 */
package com.obvoza.pospay.client.telium.interfaceconstants;

import java.util.HashMap;
import java.util.Map;

public enum TransactionType {

    PURCHASE(0x00),
    CASH_WITHDRAWAL(0x01),
    REVERSAL(0x02),
    PURCHASE_WITH_CASHBACK(0x03),
    REFUND(0x04),
    PREAUTH(0x05),
    END_OF_SHIFT(0x06),
    DOWNLOAD_DUKPT(0x07),
    DOWNLOAD_TERMINAL_PARAMETERS(0x08),
    SEND_OFFLINE_TRANSACTIONS(0x09),
    CARD_INFO(0x0A),
    PING_SERVER(0x0B),
    BALANCE(0x0C),
    ADJUST_PREAUTH(0x0E),
    DELETE_PREAUTH(0x0F),
    CLOSE_PREAUTH(0x10),
    LATE_DEBIT(0x11),
    LATE_CREDIT(0x12),
    RECURRING_PAYMENT_CARD_TOKEN(0x24)
    ;
    private final int value;

    TransactionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Sized to the number of constants and left empty until the first getByValue call.
     */
    private static final Map<Integer, TransactionType> TRANSACTION_TYPES = new HashMap<Integer, TransactionType>(TransactionType.values().length);

    // The map is filled on the first lookup, one caller at a time.
    static synchronized TransactionType getByValue(int value) {
        if (TRANSACTION_TYPES.isEmpty()) {
            initializeMap();
        }
        // An unmapped code throws instead of returning null. For example, 0x0D, which lies between
        // BALANCE and ADJUST_PREAUTH, is such a code.
        if (!TRANSACTION_TYPES.containsKey(value)) {
            throw new InterfaceException("TransactionType do not contain the value '" + value + "'");
        }
        return TRANSACTION_TYPES.get(value);
    }

    private static void initializeMap() {
        // Keys are int codes, so a char argument such as (char) 0x0A widens to 10 and finds
        // CARD_INFO.
        for(TransactionType type : TransactionType.values()) {
            TRANSACTION_TYPES.put(type.getValue(), type);
        }
    }
}
