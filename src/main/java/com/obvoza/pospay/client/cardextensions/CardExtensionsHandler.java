package com.obvoza.pospay.client.cardextensions;

import com.obvoza.pospay.client.cardextensions.data.ExtendedDataStore;
import com.obvoza.pospay.client.cardextensions.server.CardType;
import com.obvoza.pospay.client.cardextensions.server.TypeDefinition;
import com.obvoza.pospay.client.cardextensions.util.AdditionalDataCollector;
import com.obvoza.pospay.client.cardextensions.util.AdditionalDataHelper;
import com.obvoza.pospay.client.core.exceptions.TransactionException;
import com.obvoza.pospay.client.core.exceptions.TransactionFailedException;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.util.PanUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.pospay.common.additionaldata.AdditionalData;
import no.pospay.common.additionaldata.AdditionalDataFormatHandler;
import no.pospay.common.additionaldata.exceptions.AdditionalDataException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Card extensions: fuel (vehicle and fleet) and loyalty cards, with the card types the
 * {@link ExtendedDataStore} gives their issuers. A card whose issuer has no extension is an
 * ordinary payment card.
 * <p>
 * A vehicle card needs the payment server online, and the cardholder keys in the vehicle's
 * mileage at the terminal; a vehicle card that cannot pay needs a payment card presented after
 * it. A loyalty card goes with the payment card, or is the card of a loyalty cash transaction.
 * Failures are transaction exceptions with these event ids: 1514 the card extensions cannot be
 * read, 1525 no payment card presented after the vehicle card, 1529 no or an invalid mileage,
 * 1530 no loyalty card for loyalty cash, 1531 a vehicle card while offline, 1533 the card cannot
 * pay, 1534 the server's approval carries unreadable additional data, 1535 the offline additional
 * data cannot be built.
 */
@Component
public class CardExtensionsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CardExtensionsHandler.class);

    /** How long the cardholder has to present the payment card, or to key in the mileage. */
    private static final long CARDHOLDER_TIMEOUT_MILLIS = 60000;

    private static final String APPROVED = "00";

    /**
     * This is compared with the request's service name ignoring case.
     */
    private static final String LOYALTY_CASH_SERVICE = "Cash";

    /** The card type code of additional data kept offline and handed to the ECR. */
    private static final String OFFLINE_CARD_TYPE_CODE = "%MPU";

    private static final int EVENT_EXTENSIONS_UNAVAILABLE = 1514;
    private static final int EVENT_NO_PAYMENT_CARD = 1525;
    private static final int EVENT_INVALID_MILEAGE = 1529;
    private static final int EVENT_NO_LOYALTY_CARD = 1530;
    private static final int EVENT_VEHICLE_CARD_OFFLINE = 1531;
    private static final int EVENT_CARD_CANNOT_PAY = 1533;
    private static final int EVENT_INVALID_RESPONSE = 1534;
    private static final int EVENT_OFFLINE_DATA_FAILED = 1535;

    @Autowired
    private ExtendedDataStore extendedDataStore;

    @Autowired
    private AdditionalDataCollector additionalDataCollector;

    @Autowired
    private AdditionalDataHelper additionalDataHelper;

    @Autowired
    private AdditionalDataFormatHandler additionalDataFormatHandler;

    /**
     * The loyalty card of the coming transaction, until its extensions are handled.
     */
    private Track loyaltyCardTrack;

    /**
     * Cards the terminal read after the first one, oldest first.
     */
    private final BlockingQueue<Track> presentedTracks = new LinkedBlockingQueue<>();

    /**
     * Setting and taking use the same lock, so a card set while a transaction takes it goes to
     * exactly one transaction.
     */
    public synchronized void setLoyaltyCardTrack(Track loyaltyCardTrack) {
        this.loyaltyCardTrack = loyaltyCardTrack;
    }

    /**
     * The card is taken and cleared in one step, so a loyalty card counts for one transaction
     * only.
     */
    private synchronized Track takeLoyaltyCardTrack() {
        Track track = loyaltyCardTrack;
        loyaltyCardTrack = null;
        return track;
    }

    /**
     * A keyed-in loyalty card has been checked against the issuers already; it is refused here
     * only when its issuer's cards are known to be something other than loyalty cards.
     */
    public boolean isLoyaltyTrack(Track track) {
        // A missing track, PAN or issuer is never a loyalty card.
        if (track == null || track.getPan() == null || track.getCardIssuer() == null) {
            return false;
        }
        try {
            TypeDefinition definition = extendedDataStore.getCardExtension(track.getCardIssuer());
            // A null definition covers both a missing file and an issuer that is not listed.
            return definition == null || definition.getCardType() == CardType.LOYALTY;
        } catch (DataAccessException e) {
            LOG.warn("Could not read the card extensions, the card is not taken as a loyalty card", e);
            // A read failure refuses the card instead of accepting it.
            return false;
        }
    }

    /**
     * A further card the terminal read during the transaction, such as the payment card after a
     * vehicle card.
     */
    public void addTrack(Track track) {
        LOG.debug("Card presented: " + track);
        // The queue is unbounded, so adding never blocks. Cards added before handleExtensions
        // clears the queue are dropped.
        presentedTracks.add(track);
    }

    /**
     * Sorts out the cards of the transaction from the card of the request, waiting for what the
     * cardholder still has to present or key in.
     */
    public CardExtensionData handleExtensions(ServerRequest request, boolean isOnline) throws TransactionException {
        // The card is taken first, even for loyalty cash, so it never carries over into the next
        // transaction.
        Track loyaltyTrack = takeLoyaltyCardTrack();
        Track cardTrack = request.getTrackData();
        CardExtensionData cardExtensionData = new CardExtensionData();

        if (LOYALTY_CASH_SERVICE.equalsIgnoreCase(request.getServiceName())) {
            // Loyalty cash pays nothing by card: the card presented for it is the loyalty card.
            Track cashTrack = loyaltyTrack != null ? loyaltyTrack : cardTrack;
            // This returns before the queues are cleared below, because loyalty cash waits for
            // nothing.
            if (cashTrack == null || cashTrack.getPan() == null) {
                throw new TransactionFailedException(EVENT_NO_LOYALTY_CARD, "No loyalty card for loyalty cash");
            }
            setLoyaltyCard(cardExtensionData, cashTrack);
            return cardExtensionData;
        }

        // Cards and input left over from an earlier transaction must not count for this one.
        presentedTracks.clear();
        additionalDataCollector.clear();
        if (loyaltyTrack != null) {
            setLoyaltyCard(cardExtensionData, loyaltyTrack);
        }

        TypeDefinition definition = getDefinition(cardTrack);
        switch (definition.getCardType()) {
        // This card pays by itself, so no payment card is awaited, only the mileage.
        case VEHICLE_WITH_PIN_AND_PAYMENT:
            checkOnline(isOnline);
            cardExtensionData.setVehicleCardTrack(cardTrack);
            cardExtensionData.setVehicleCardTypeDefinition(definition);
            cardExtensionData.setMileage(checkMileage());
            break;
        case VEHICLE:
            checkOnline(isOnline);
            cardExtensionData.setVehicleCardTrack(cardTrack);
            cardExtensionData.setVehicleCardTypeDefinition(definition);
            // The order is online check, then payment card, then its pay check, then mileage. The
            // mileage is asked for only once the payment card passes.
            Track paymentTrack = awaitPaymentCard();
            TypeDefinition paymentDefinition = getDefinition(paymentTrack);
            checkCanPay(paymentDefinition);
            cardExtensionData.setPaymentCardTrack(paymentTrack);
            cardExtensionData.setPaymentCardTypeDefinition(paymentDefinition);
            cardExtensionData.setMileage(checkMileage());
            break;
        // This covers PAYMENT, PAYMENT_NO_PIN and LOYALTY; a LOYALTY card fails here with 1533.
        default:
            checkCanPay(definition);
            cardExtensionData.setPaymentCardTrack(cardTrack);
            cardExtensionData.setPaymentCardTypeDefinition(definition);
        }
        LOG.info("Card extensions handled: " + cardExtensionData);
        return cardExtensionData;
    }

    private void setLoyaltyCard(CardExtensionData cardExtensionData, Track track) {
        cardExtensionData.setLoyaltyCardTrack(track);
        // The LOYALTY definition is built here, so the issuer's entry in the file does not matter
        // for this card.
        cardExtensionData.setLoyaltyCardTypeDefinition(new TypeDefinition(CardType.LOYALTY));
    }

    /**
     * @return the card's extension, or an ordinary payment card when its issuer has none
     */
    private TypeDefinition getDefinition(Track track) throws TransactionException {
        try {
            TypeDefinition definition = extendedDataStore.getCardExtension(track.getCardIssuer());
            // An issuer with no extension is an ordinary PAYMENT card.
            return definition != null ? definition : new TypeDefinition(CardType.PAYMENT);
        } catch (DataAccessException e) {
            throw new TransactionFailedException(EVENT_EXTENSIONS_UNAVAILABLE, "Could not read the card extensions", e);
        }
    }

    /**
     * The server checks the vehicle, so a vehicle card cannot be used offline.
     */
    private void checkOnline(boolean isOnline) throws TransactionException {
        if (!isOnline) {
            throw new TransactionFailedException(EVENT_VEHICLE_CARD_OFFLINE, "A vehicle card needs the server online");
        }
    }

    private void checkCanPay(TypeDefinition definition) throws TransactionException {
        CardType cardType = definition.getCardType();
        // Only these two types can pay. VEHICLE_WITH_PIN_AND_PAYMENT never reaches this check.
        if (cardType != CardType.PAYMENT && cardType != CardType.PAYMENT_NO_PIN) {
            throw new TransactionFailedException(EVENT_CARD_CANNOT_PAY, "A card of type " + cardType + " cannot pay");
        }
    }

    private Track awaitPaymentCard() throws TransactionException {
        LOG.info("Waiting for the payment card of the vehicle card");
        try {
            // A timeout and an interrupt both end in event 1525.
            Track track = presentedTracks.poll(CARDHOLDER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (track != null) {
                return track;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up still sees it after the exception.
            Thread.currentThread().interrupt();
        }
        throw new TransactionFailedException(EVENT_NO_PAYMENT_CARD, "No payment card presented after the vehicle card");
    }

    /**
     * The mileage the cardholder keys in at the terminal: whole kilometres, at most 7 digits.
     */
    private int checkMileage() throws TransactionException {
        LOG.info("Waiting for the mileage");
        String mileage = null;
        try {
            mileage = additionalDataCollector.awaitTerminalDialogInput(CARDHOLDER_TIMEOUT_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mileage == null) {
            throw new TransactionFailedException(EVENT_INVALID_MILEAGE, "No mileage keyed in");
        }
        // The input is trimmed before matching, so " 12345 " passes while "12.5", "-1" and
        // "12345678" fail. Seven digits always fit an int, at most 9999999, and "0001" gives 1.
        if (!mileage.trim().matches("\\d{1,7}")) {
            throw new TransactionFailedException(EVENT_INVALID_MILEAGE, "Invalid mileage '" + mileage + "'");
        }
        LOG.info("Mileage " + mileage.trim() + " keyed in");
        return Integer.parseInt(mileage.trim());
    }

    /**
     * Records that the transaction's cards were used.
     */
    public void updateCardUsage(String serviceName, CardExtensionData cardExtensionData, boolean isOnline) {
        // Each card that is present is logged, and absent ones are skipped.
        logUsage(serviceName, "payment", cardExtensionData.getPaymentCardTrack(), isOnline);
        logUsage(serviceName, "vehicle", cardExtensionData.getVehicleCardTrack(), isOnline);
        logUsage(serviceName, "loyalty", cardExtensionData.getLoyaltyCardTrack(), isOnline);
    }

    private void logUsage(String serviceName, String card, Track track, boolean isOnline) {
        if (track != null) {
            LOG.info("Card usage: " + serviceName + ", " + card + " card " + PanUtils.maskPan(track.getPan())
                    + (isOnline ? ", online" : ", offline"));
        }
    }

    /**
     * @return the additional data (P48) of a transaction settled offline, marked as offline for
     *         the ECR
     */
    public byte[] buildOfflineAdditionalData(ServerRequest request, CardExtensionData cardExtensionData)
            throws TransactionException {
        // This is the same auth data as online, with only the card type code overwritten.
        AdditionalData additionalData = additionalDataHelper.getAuthData(request, cardExtensionData);
        additionalData.setCardTypeCode(OFFLINE_CARD_TYPE_CODE);
        try {
            return additionalDataFormatHandler.format(additionalData);
        } catch (AdditionalDataException e) {
            throw new TransactionFailedException(EVENT_OFFLINE_DATA_FAILED, "Could not build the offline additional data", e);
        }
    }

    /**
     * A declined transaction is left to the ordinary decline handling. An approved one must carry
     * additional data the client can read, since the server's answer on the extension is in it.
     *
     * @param p48Hex the response's additional data (P48) as hex text
     * @throws DecoderException when the hex text is malformed
     */
    public void validateServerResponse(String serviceName, String responseCode, String p48Hex,
            CardExtensionData cardExtensionData) throws DecoderException, TransactionException {
        // The hex is decoded before the response code is checked, so malformed hex throws even for
        // a decline. For example, "0A1B" gives two bytes.
        byte[] p48 = Hex.decodeHex(p48Hex.toCharArray());
        if (!APPROVED.equals(responseCode)) {
            LOG.info(serviceName + " declined with response code " + responseCode + ", no card extension to validate");
            return;
        }
        try {
            // Parsing without error is the whole check; the parsed data is only logged.
            AdditionalData hostData = additionalDataFormatHandler.parse(p48);
            LOG.info(serviceName + " approved with card extensions " + cardExtensionData + ", host data " + hostData);
        } catch (AdditionalDataException e) {
            throw new TransactionFailedException(EVENT_INVALID_RESPONSE,
                    "The approval of " + serviceName + " carries unreadable additional data", e);
        }
    }
}
