/*
 * Named int constants for the event codes the terminal sends; as interface fields they are
 * implicitly public static final, and TerminalEventMapper uses them as its lookup keys.
 */
package com.obvoza.pospay.client.telium.terminal.event;

public interface TerminalEventCodes {

    /** Terminal events */
    int APPROVED = 3;
    int APPROVED_SHOW_ID = 4;
    int DECLINED = 7;
    int ENTER_PIN = 9;
    int WRONG_PIN = 10;
    int INSERT_CARD = 11;
    int SWIPE_CARD = 12;
    int PIN_OK = 13;
    int WAIT = 14;
    int PROCESSING_ERROR = 15;
    int REMOVE_CARD = 16;
    int TRANSACTION_CANCELLED = 26;
    int PIN_BYPASS = 27;
    /**
     * A second remove-card code; the mapper sends both it and REMOVE_CARD to the same PosPay ID,
     * 11.
     */
    int REMOVE_CARD_2 = 28;
    int PIN_BYPASS_NOT_ALLOWED = 29;
    int CANCEL = 39;
    int CHOOSE_AID = 55;
    int WAIT_VERIFY = 151;
    int INSERT_CHIP = 201;
    int USE_MAGSTRIPE = 218;
    int SENDING_OFFLINE_TXN = 405;
    int OFFLINE_FLUSHING_FAILED = 406;
    int OFFLINE_FLUSHING_ENDED = 407;
    int ALL_OFFLINES_SENT = 408;
    /**
     * Distinct from REMOVE_CARD (16): this code reports that the card has been taken out.
     */
    int CARD_REMOVED = 705;
    int CARD_BLOCKED = 746;
    int OFFLINE_TXN_SENT = 753;
    int WAIT_TOTAL_AMOUNT = 791;
    int CARD_NOT_ALLOWED_HERE = 797;
    int UNKNOWN_COMMAND = 823;
    int INVALID_COMMAND = 825;

    /**
     * From here the codes run without gaps from 826 to 840; the mapper keeps most of them at their
     * own value but not all, so check it before relying on equal numbers.
     */
    int TERMINAL_LOCKED = 826;
    int TERMINAL_READY = 827;
    int TERMINAL_NOT_INITIALIZED = 828;
    int UNKNOWN_CARD_NUMBER = 829;
    int SEE_PHONE = 830;
    int CARD_NOT_SUPPORTED = 831;
    int USE_CHIP_OR_TRY_ANOTHER_CARD = 832;
    int OFFLINE_QUEUE_IS_FULL = 833;
    int NO_SPACE = 834;
    int CONNECTING_TO_HOST = 835;
    int NO_MERCHANT_ID = 836;
    int MESS_EMPTY = 837;
    int PIN_ON_MOBILE_TAP_AGAIN = 838;
    int TOO_MANY_TAPS = 839;
    int CHOOSE_DEBIT_CREDIT = 840;
}
