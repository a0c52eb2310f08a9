package com.obvoza.pospay.client.cardextensions.data;

import com.obvoza.pospay.client.cardextensions.server.CardType;
import com.obvoza.pospay.client.cardextensions.server.TypeDefinition;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.model.CardIssuer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The card extensions of the card issuers: which issuers' cards are fuel (vehicle or fleet) or
 * loyalty cards. They are kept in the file cardextensions.properties in the data directory, one
 * line per issuer, {@code <acquirer issuer id>=<CardType>}, for example
 * {@code 12=VEHICLE_WITH_PIN_AND_PAYMENT}. The file is read on every lookup, so a change takes
 * effect at the next card; without the file no card has an extension.
 */
@Component
public class ExtendedDataStore {

    private static final Logger LOG = LoggerFactory.getLogger(ExtendedDataStore.class);

    private static final String FILE_NAME = "cardextensions.properties";

    @Value("${data.dir}")
    private String dataDir;

    /**
     * @param cardIssuer the card's issuer, may be null
     * @return the extension of the issuer's cards, or null when they have none
     * @throws DataAccessException when the file cannot be read or names an unknown card type
     */
    public TypeDefinition getCardExtension(CardIssuer cardIssuer) throws DataAccessException {
        // A null issuer has no extension, and the file is not read.
        if (cardIssuer == null) {
            return null;
        }
        // data.dir comes from pospay.properties, and the path is resolved on every call.
        Path file = Paths.get(dataDir, FILE_NAME);
        // A missing file is not an error: no card has an extension.
        if (!Files.exists(file)) {
            return null;
        }
        Properties extensions = new Properties();
        // Properties.load treats lines starting with # or ! as comments. A later duplicate key
        // overrides an earlier one.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            extensions.load(reader);
        } catch (IOException e) {
            throw new DataAccessException("Failed to read the card extensions in " + file, e);
        }
        // The key is the acquirer issuer id as decimal text: id 12 looks up "12".
        String cardType = extensions.getProperty(String.valueOf(cardIssuer.getAcquirerIssuerId()));
        if (cardType == null) {
            return null;
        }
        try {
            // The value is trimmed, but valueOf is case-sensitive, so "vehicle" fails and becomes
            // a DataAccessException.
            TypeDefinition definition = new TypeDefinition(CardType.valueOf(cardType.trim()));
            LOG.debug("Card issuer " + cardIssuer.getAcquirerIssuerId() + " has the card extension " + definition);
            return definition;
        } catch (IllegalArgumentException e) {
            throw new DataAccessException("Unknown card type " + cardType + " for card issuer "
                    + cardIssuer.getAcquirerIssuerId() + " in " + file, e);
        }
    }
}
