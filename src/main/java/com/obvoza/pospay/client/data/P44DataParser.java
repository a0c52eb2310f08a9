package com.obvoza.pospay.client.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Parses ISO field 44 as the payment server writes it: a row of sub-fields, each a 2-digit id, a
 * 2-digit length and that many characters of value. Ids: 01 pre-auth id, 02 card token, 03 card
 * owner id, 04 response text; other ids are skipped.
 */
@Component
public class P44DataParser {

    private static final Logger LOG = LoggerFactory.getLogger(P44DataParser.class);

    /**
     * @return the sub-fields, or null when the field is absent, empty or malformed
     */
    public P44Data parse(String p44) {
        if (p44 == null || p44.isEmpty()) {
            return null;
        }
        String[] values = new String[5];
        int position = 0;
        // One malformed sub-field discards the whole field, including sub-fields already read.
        while (position < p44.length()) {
            if (position + 4 > p44.length()) {
                LOG.warn("Malformed P44, sub-field header cut short at " + position + ": " + p44);
                return null;
            }
            int id;
            int length;
            try {
                id = Integer.parseInt(p44.substring(position, position + 2));
                length = Integer.parseInt(p44.substring(position + 2, position + 4));
            } catch (NumberFormatException e) {
                LOG.warn("Malformed P44, sub-field header is not numeric at " + position + ": " + p44);
                return null;
            }
            position += 4;
            // parseInt accepts a sign, so "-5" parses as -5; a negative id or length is rejected
            // here.
            if (id < 0 || length < 0 || position + length > p44.length()) {
                LOG.warn("Malformed P44, sub-field " + id + " runs past the end: " + p44);
                return null;
            }
            String value = p44.substring(position, position + length);
            position += length;
            // values has 5 slots so ids 1 to 4 index it directly. Id 0 and ids above 4 are
            // skipped, and a repeated id keeps its last value.
            if (id >= 1 && id <= 4) {
                values[id] = value;
            } else {
                LOG.debug("Skipping unknown P44 sub-field " + id);
            }
        }
        // Example: "0103ABC0402OK" gives pre-auth id "ABC" and response text "OK", with the other
        // two null.
        return new P44Data(values[1], values[2], values[3], values[4]);
    }
}
