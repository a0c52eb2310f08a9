package com.obvoza.pospay.client.events;

/**
 * Event helpers.
 */
public final class EventUtils {

    private EventUtils() {
    }

    /**
     * Maps an acquirer response code to its decline event: 1000 plus the numeric code, so "51"
     * (insufficient funds) gives 1051. A missing or malformed code (field 39 holds two digits)
     * gives -1, which callers replace with their generic decline event.
     */
    public static int getEventId(String acquirerResponseCode) {
        // The code is trimmed, so " 05" gives 1005, while "5" or "5A" gives -1.
        if (acquirerResponseCode == null || !acquirerResponseCode.trim().matches("\\d{2}")) {
            return -1;
        }
        return 1000 + Integer.parseInt(acquirerResponseCode.trim());
    }
}
