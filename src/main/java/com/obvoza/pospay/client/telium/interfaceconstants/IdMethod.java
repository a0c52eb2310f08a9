package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * How the cardholder was verified (TLV ID_METHOD), one ASCII character. It also picks the complete
 * event of an approved transaction.
 */
public enum IdMethod {

    PIN('1'),
    // '@', the signature mark the stored verification method is compared with (DefaultReceiptHandler).
    SIGNATURE('@'),
    /**
     * SIGNATURE is '@', not '2'. A '2' from the terminal matches nothing, and getByValue throws.
     */
    NO_CVM_PERFORMED('3');

    private final char value;

    IdMethod(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static IdMethod getByValue(char value) {
        for (IdMethod method : values()) {
            if (method.value == value) {
                return method;
            }
        }
        throw new InterfaceException("IdMethod does not contain the value '" + value + "'");
    }

    /**
     * Complete event of an online approval: 1700 approved, 1701 approved with signature. The
     * identity-check cases (1706, 1707) are decided by the caller first.
     */
    public static int parseOnlineApprovedEvent(char value) {
        // An unknown value throws InterfaceException before any event is picked, so it is never
        // reported as an approval.
        switch (getByValue(value)) {
            case SIGNATURE:
                return 1701;
            default:
                // Online, PIN and no verification both give 1700; only a signature gives a
                // different event.
                return 1700;
        }
    }

    /**
     * Complete event of an offline approval: 1703 with PIN, 1704 with signature, 1705 without
     * verification. The identity-check case (1702) is decided by the caller first.
     */
    public static int parseOfflineApprovedEvent(char value) {
        switch (getByValue(value)) {
            case PIN:
                return 1703;
            case SIGNATURE:
                return 1704;
            default:
                return 1705;
        }
    }
}
