package com.obvoza.pospay.client.commons.additionaldata;

import org.springframework.stereotype.Component;

/**
 * The additional-data (P48) format version the terminal supports. Every properties response sets
 * it; until the first one arrives it holds 7, the version the properties response assumes when
 * the terminal names none.
 */
@Component
public class AdditionalDataVersion {

    // Written by the state thread and read by the threads that build additional data.
    private volatile int supportedVersion = 7;

    /**
     * A volatile read, so a builder sees the version from the latest properties response without
     * locking.
     */
    public int getSupportedVersion() {
        return supportedVersion;
    }

    public void setSupportedVersion(int supportedVersion) {
        this.supportedVersion = supportedVersion;
    }
}
