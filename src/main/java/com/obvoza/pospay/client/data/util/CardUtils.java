package com.obvoza.pospay.client.data.util;

import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.CardIssuer;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Card issuer lookup and the checks of a card number against its issuer: PAN prefix, PAN length,
 * Luhn check digit and expiry.
 */
public final class CardUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CardUtils.class);

    /**
     * Two-digit years are read as 2000 to 2099, so "2612" is December 2026.
     */
    private static final DateTimeFormatter EXPIRY_FORMAT = DateTimeFormatter.ofPattern("yyMM");

    private CardUtils() {
    }

    /**
     * Finds the issuer of a card in the store's reference data.
     *
     * @param maskedPan the PAN as the terminal reports it; the issuer's prefix must be in its clear
     *            leading digits
     * @param issuerId the issuer id the terminal reported; 0 or less matches by PAN alone
     * @return the issuer, or null when none matches or the store cannot be read
     */
    public static CardIssuer getCardIssuer(String maskedPan, int issuerId, DataStore dataStore) {
        try {
            // A store failure is treated as no match, so callers only ever see a null issuer.
            return dataStore.getCardIssuer(maskedPan, issuerId);
        } catch (DataAccessException e) {
            LOG.warn("Failed to look up the card issuer of issuer id " + issuerId, e);
            return null;
        }
    }

    /**
     * @return true when the track has a clear PAN (digits only) and, if it has an expiry date, that
     *         date is a yyMM month that has not passed
     */
    public static boolean isTrackValid(Track track) {
        if (track == null || !isDigits(track.getPan())) {
            return false;
        }
        String expireDate = track.getExpireDate();
        // A track without an expiry date is not checked for one.
        if (expireDate == null || expireDate.isEmpty()) {
            return true;
        }
        try {
            // A card stays valid through its whole expiry month: "2612" passes until December 2026
            // has ended.
            return !YearMonth.parse(expireDate, EXPIRY_FORMAT).isBefore(YearMonth.now());
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * @return true when the clear PAN starts with one of the issuer's prefixes, has one of its
     *         lengths and passes the Luhn check
     */
    public static boolean isCardValid(String pan, CardIssuer issuer) {
        // The order matters. The digit check comes first, so length and the Luhn loop only see
        // 0-9, and a null issuer fails before its lists are read.
        return isDigits(pan) && issuer != null && issuer.getPanLengths().contains(pan.length())
                && issuer.getPanPrefixes().stream().anyMatch(pan::startsWith) && isLuhnValid(pan);
    }

    private static boolean isDigits(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    /**
     * The Luhn (mod 10) check: from the right, every second digit is doubled (less 9 when over 9),
     * and the sum of all digits must end in 0.
     */
    private static boolean isLuhnValid(String pan) {
        int sum = 0;
        boolean doubled = false;
        // Example "18": the 8 stays as it is, the 1 doubles to 2, and the sum of 10 passes. A
        // doubled 7 gives 14 and counts as 5.
        for (int i = pan.length() - 1; i >= 0; i--) {
            int digit = pan.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
