package com.obvoza.pospay.client.telium.interfaceconstants;

import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionRejectedException;

/**
 * Outcome of a terminal transaction (TLV TRANSACTION_STATUS, 4 bytes). The values are those of the
 * ManisonConstants.TRANSACTION_STATUS_* group.
 */
public enum TransactionStatus {

    /**
     * The values are not contiguous: after 0x0D they jump to 0x14, 0x1E, 0x32 and 0x46. Any value
     * in the gaps makes getByValue throw.
     */
    STATUS_OK(0x00),
    STATUS_ERR_FORMAT(0x01),
    STATUS_ERR_PARAMETER(0x02),
    STATUS_ERR_USER_ABORT(0x03),
    STATUS_ERR_BAX_REJECT(0x04),
    STATUS_ERR_TIMEOUT(0x05),
    STATUS_ERR_CARD(0x06),
    STATUS_ERR_BBS_REJECTED(0x07),
    STATUS_ERR_COMM_FAILED(0x08),
    STATUS_ERR_FALLBACK_NOT_ALLOWED(0x09),
    STATUS_ERR_FALLBACK_CANCELLED(0x0A),
    STATUS_ERR_FALLBACK_TIMEOUT(0x0B),
    STATUS_ERR_FALLBACK_OFFLINE_NOT_ALLOWED(0x0C),
    STATUS_ERR_COMM_FAILED_TRANSACTION_STATUS_UNKNOWN(0x0D),
    STATUS_REV_TRANSACTION_MISSING(0x14),
    STATUS_ERR_BAX_CONFIGURATION(0x1E),
    STATUS_CARD_REJECT_BINCSV_CONFIGURE(0x32),
    STATUS_CARD_REJECT_NOTRECOGNIZED(0x33),
    STATUS_CARD_REJECT_ATM_ONLY(0x34),
    STATUS_CARD_REJECT_SERVICE_FORBIDDEN(0x35),
    STATUS_CARD_REJECT_TRACK2MASK(0x36),
    STATUS_CARD_REJECT_PAN_LENGTH(0x37),
    STATUS_CARD_REJECT_PAN_MOD10(0x38),
    STATUS_CARD_REJECT_BIN_FORBIDDEN(0x39),
    STATUS_CARD_REJECT_USE_CHIP(0x3A),
    STATUS_CARD_PCI_PAN_FORBIDDEN(0x3B),
    STATUS_ERR_RECONCILIATION_FAILED(0x46),
    STATUS_ERR_RECONCILIATION_PARTIAL_FAILED(0x47),
    STATUS_ERR_RECONCILIATION_FAILED_OFFLINES_ARE_NOT_SET(0x48);

    private final int value;

    TransactionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values throw, as TransactionType.getByValue does.
     */
    public static TransactionStatus getByValue(int value) {
        // status is the whole 4-byte value as an int, e.g. 0x00000033 matches
        // STATUS_CARD_REJECT_NOTRECOGNIZED.
        for (TransactionStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new InterfaceException("TransactionStatus does not contain the value '" + value + "'");
    }

    /**
     * Rejects a transaction the terminal did not approve, with the event the ECR is told: 1510
     * when the cardholder aborted, 3021 for a request or configuration the terminal could not
     * process, 1561 when the outcome is unknown after a communication failure, 1511 (declined)
     * otherwise. It always throws.
     */
    public static void dispatchDeclinedEvent(int status, boolean online) throws TransactionException {
        // online changes only the message text, never the event id.
        String text = (online ? "Online" : "Offline") + " transaction not approved, status " + status;
        // getByValue runs before the switch, so an unknown status throws the unchecked
        // InterfaceException rather than a TransactionRejectedException with 1511.
        switch (getByValue(status)) {
            case STATUS_ERR_USER_ABORT:
                throw new TransactionRejectedException(1510, text);
            case STATUS_ERR_FORMAT:
            case STATUS_ERR_PARAMETER:
            case STATUS_ERR_BAX_CONFIGURATION:
                throw new TransactionRejectedException(3021, text);
            case STATUS_ERR_COMM_FAILED:
            case STATUS_ERR_COMM_FAILED_TRANSACTION_STATUS_UNKNOWN:
                throw new TransactionRejectedException(1561, text);
            // Call this only for a status that is not an approval: STATUS_OK also falls to this
            // branch and is reported as 1511.
            default:
                throw new TransactionRejectedException(1511, text);
        }
    }
}
