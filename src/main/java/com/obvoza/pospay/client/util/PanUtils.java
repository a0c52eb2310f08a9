package com.obvoza.pospay.client.util;

/**
 * PAN handling for logs, screens and receipts.
 */
public final class PanUtils {

    private PanUtils() {
    }

    /**
     * Keeps the first six and the last four digits and masks the rest with '*' (only the last four
     * stay when the PAN is ten digits or shorter). A PAN that is already masked comes back as it
     * is, so a stored masked PAN can be compared with the masked form of a clear one. Null gives
     * null.
     */
    public static String maskPan(String pan) {
        if (pan == null) {
            return null;
        }
        // For 16 digits, last is 12 and first is 6, so positions 6 to 11 are masked:
        // 4111111111111111 gives 411111******1111. A PAN of four digits or fewer comes back
        // unchanged.
        int last = Math.max(pan.length() - 4, 0);
        int first = pan.length() > 10 ? 6 : 0;
        StringBuilder masked = new StringBuilder(pan);
        for (int i = first; i < last; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }
}
