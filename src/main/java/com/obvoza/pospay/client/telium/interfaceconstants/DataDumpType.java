package com.obvoza.pospay.client.telium.interfaceconstants;

/**
 * What the terminal dumps on a data dump request; the value goes out as the one-byte TLV DUMP_FILE
 * and comes back in every dump file message (see TerminalFileResponse).
 */
public enum DataDumpType {

    /**
     * These are numbers, not ASCII. They go out in a one-byte tag, so they must stay within 0 to
     * 255.
     */
    LOG(1),
    CONFIG(2);

    private final int value;

    DataDumpType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
