package com.obvoza.pospay.client.util;

import java.util.Optional;

/**
 * Access to settings that come from outside the client's own settings file.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * Reads a system property, given on the java command line as {@code -Dname=value}; an unset
     * or empty property gives an empty result.
     */
    public static Optional<String> readExternalProperty(String name) {
        // The property is read at each call, so a value set or cleared later in the run is seen.
        return Optional.ofNullable(System.getProperty(name)).filter(value -> !value.isEmpty());
    }
}
