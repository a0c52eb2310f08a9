package com.obvoza.pospay.client.services;

import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.exceptions.ValidatorException;
import com.obvoza.pospay.client.data.model.CardIssuer;
import com.obvoza.pospay.client.data.util.CardUtils;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.exceptions.InternalException;
import com.obvoza.pospay.client.util.PanUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns a keyed-in card number into a track with its card issuer, checking it the way a read card
 * would be: the issuer is found by the PAN's prefix, and the PAN must have one of the issuer's
 * lengths, pass the Luhn check and, when an expiry date is given, not be expired.
 */
@Component
public class ManualCardValidatorImpl {

    private static final Logger LOG = LoggerFactory.getLogger(ManualCardValidatorImpl.class);

    @Autowired
    private DataStore dataStore;

    /**
     * @param pan the clear card number, digits only
     * @param expiryDate the expiry date as yyMM; null or empty when the card has none (a loyalty
     *            card)
     * @throws ValidatorException when the PAN or expiry date is malformed, no issuer covers the PAN
     *             or the card fails the issuer's checks
     * @throws InternalException when the card issuers cannot be read
     */
    public Track createTrack(String pan, String expiryDate) throws InternalException, ValidatorException {
        // The pattern must match the whole string, so an empty PAN and one with spaces or dashes
        // are both rejected.
        if (pan == null || !pan.matches("\\d+")) {
            throw new ValidatorException("The card number must be digits only");
        }
        // An empty expiry date counts as none, and then no expire date is set on the track.
        boolean hasExpiry = expiryDate != null && !expiryDate.isEmpty();
        if (hasExpiry && !expiryDate.matches("\\d{4}")) {
            throw new ValidatorException("The expiry date must be four digits, yyMM");
        }
        CardIssuer cardIssuer;
        try {
            cardIssuer = dataStore.getCardIssuer(pan, 0);
        } catch (DataAccessException e) {
            LOG.error("Failed to read the card issuers", e);
            // The stack trace is logged here, because the InternalException carries only the
            // cause's message.
            throw new InternalException("Failed to read the card issuers: " + e.getMessage());
        }
        if (cardIssuer == null) {
            // The PAN goes into exception messages only in masked form.
            throw new ValidatorException("No card issuer for card " + PanUtils.maskPan(pan));
        }
        // The track is built before the checks because isTrackValid takes the track, so the expiry
        // date has to be on it first.
        Track track = new Track();
        track.setPan(pan);
        track.setTrackData(pan);
        if (hasExpiry) {
            track.setExpireDate(expiryDate);
        }
        track.setCardIssuer(cardIssuer);
        // Length and check digit are checked before expiry, so a mistyped number is reported as
        // wrong rather than as expired.
        if (!CardUtils.isCardValid(pan, cardIssuer)) {
            throw new ValidatorException("Card " + PanUtils.maskPan(pan) + " has a wrong length or check digit");
        }
        if (!CardUtils.isTrackValid(track)) {
            throw new ValidatorException("Card " + PanUtils.maskPan(pan) + " has expired");
        }
        LOG.debug("Created " + track);
        return track;
    }
}
