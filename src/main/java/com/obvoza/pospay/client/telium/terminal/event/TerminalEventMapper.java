/*
 * Translates terminal event codes into PosPay event IDs with a lookup table that each instance
 * builds once, when its field is initialized. Lookups never fail: codes with no entry come back as
 * 999. Several terminal codes share one target, and many offline, card and terminal-state codes
 * keep their own number, while UNKNOWN_COMMAND and INVALID_COMMAND both become -1.
 */
package com.obvoza.pospay.client.telium.terminal.event;

import java.util.HashMap;

public class TerminalEventMapper {

    /**
     * Filled during construction and only read afterwards, so the table is fixed for the
     * instance's lifetime.
     */
    private HashMap<Integer, Integer> eventMapping = getMapping();

    /**
     * Example: 12 (SWIPE_CARD) returns 1, the same as INSERT_CARD; 5 has no entry and returns 999;
     * 823 returns -1, so -1 and 999 are separate results.
     */
    public int getPosPayEventID(int terminalEventID) {
        Integer eventCode = eventMapping.get(terminalEventID);
        if (eventCode != null) {
            return eventCode;
        } else {
            // Fallback for terminal events without a mapping
            return 999;
        }
    }

    /**
     * Every key below is a distinct constant, so no put overwrites another; adding a code that is
     * already present would silently replace its target.
     */
    private HashMap<Integer, Integer> getMapping() {
        HashMap<Integer, Integer> eventMapping = new HashMap<Integer, Integer>();

        eventMapping.put(TerminalEventCodes.APPROVED, 1700);
        eventMapping.put(TerminalEventCodes.DECLINED, 1511);
        eventMapping.put(TerminalEventCodes.TRANSACTION_CANCELLED, 1510);
        eventMapping.put(TerminalEventCodes.INSERT_CARD, 1);
        // Insert and swipe prompts both map to 1, so the PosPay side cannot tell them apart.
        eventMapping.put(TerminalEventCodes.SWIPE_CARD, 1);
        eventMapping.put(TerminalEventCodes.ENTER_PIN, 3);
        eventMapping.put(TerminalEventCodes.PIN_OK, 1902);
        eventMapping.put(TerminalEventCodes.WAIT, 4);
        eventMapping.put(TerminalEventCodes.WRONG_PIN, 7);
        eventMapping.put(TerminalEventCodes.REMOVE_CARD, 11);
        eventMapping.put(TerminalEventCodes.REMOVE_CARD_2, 11);
        eventMapping.put(TerminalEventCodes.CARD_REMOVED, 705);
        eventMapping.put(TerminalEventCodes.CANCEL, 4003);
        eventMapping.put(TerminalEventCodes.PROCESSING_ERROR, 3021);
        eventMapping.put(TerminalEventCodes.CHOOSE_AID, 15);
        eventMapping.put(TerminalEventCodes.WAIT_VERIFY, 6);
        eventMapping.put(TerminalEventCodes.USE_MAGSTRIPE, 10);
        eventMapping.put(TerminalEventCodes.SENDING_OFFLINE_TXN, 405);
        eventMapping.put(TerminalEventCodes.OFFLINE_FLUSHING_FAILED, 406);
        eventMapping.put(TerminalEventCodes.OFFLINE_FLUSHING_ENDED, 407);
        eventMapping.put(TerminalEventCodes.ALL_OFFLINES_SENT, 408);
        eventMapping.put(TerminalEventCodes.OFFLINE_TXN_SENT, 753);
        eventMapping.put(TerminalEventCodes.CARD_BLOCKED, 746);
        eventMapping.put(TerminalEventCodes.INSERT_CHIP, 9);
        eventMapping.put(TerminalEventCodes.WAIT_TOTAL_AMOUNT, 19);
        eventMapping.put(TerminalEventCodes.PIN_BYPASS, 27);
        eventMapping.put(TerminalEventCodes.PIN_BYPASS_NOT_ALLOWED, 29);
        // Becomes 706 rather than its own value, 829.
        eventMapping.put(TerminalEventCodes.UNKNOWN_CARD_NUMBER, 706);
        eventMapping.put(TerminalEventCodes.CARD_NOT_SUPPORTED, 831);
        // CARD_NOT_ALLOWED_HERE (797) gets the same target as CARD_NOT_SUPPORTED, 831.
        eventMapping.put(TerminalEventCodes.CARD_NOT_ALLOWED_HERE, 831);
        eventMapping.put(TerminalEventCodes.USE_CHIP_OR_TRY_ANOTHER_CARD, 832);
        eventMapping.put(TerminalEventCodes.SEE_PHONE, 830);
        eventMapping.put(TerminalEventCodes.APPROVED_SHOW_ID, 125);
        eventMapping.put(TerminalEventCodes.TERMINAL_LOCKED, 826);

        eventMapping.put(TerminalEventCodes.TERMINAL_READY, 827);
        eventMapping.put(TerminalEventCodes.TERMINAL_NOT_INITIALIZED, 828);
        eventMapping.put(TerminalEventCodes.CONNECTING_TO_HOST, 835);
        eventMapping.put(TerminalEventCodes.NO_MERCHANT_ID, 836);
        eventMapping.put(TerminalEventCodes.MESS_EMPTY, 837);
        eventMapping.put(TerminalEventCodes.PIN_ON_MOBILE_TAP_AGAIN, 838);
        eventMapping.put(TerminalEventCodes.TOO_MANY_TAPS, 839);
        eventMapping.put(TerminalEventCodes.CHOOSE_DEBIT_CREDIT, 840);
        // Becomes 841 rather than its own value 833, unlike most codes in this block.
        eventMapping.put(TerminalEventCodes.OFFLINE_QUEUE_IS_FULL, 841);
        eventMapping.put(TerminalEventCodes.NO_SPACE, 834);

        eventMapping.put(TerminalEventCodes.UNKNOWN_COMMAND, -1);
        eventMapping.put(TerminalEventCodes.INVALID_COMMAND, -1);

        return eventMapping;
    }
}
