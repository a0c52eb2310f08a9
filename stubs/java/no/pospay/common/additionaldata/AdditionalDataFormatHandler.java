/*
 * Writes the version, then each sub-field in ascending id order as id, length and value, and reads
 * that layout back, wrapping parse errors as AdditionalDataException.
 */
package no.pospay.common.additionaldata;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import no.pospay.common.additionaldata.exceptions.AdditionalDataException;

/**
 * Replacement of the shared P48 library's codec. Field 48 is ASCII: the two-digit version, then
 * for each sub-field its two-digit id, its three-digit length and its value.
 */
public class AdditionalDataFormatHandler {

    public byte[] format(AdditionalData data) throws AdditionalDataException {
        StringBuilder p48 = new StringBuilder(String.format("%02d", data.getVersion()));
        for (Map.Entry<Integer, String> field : data.fields.entrySet()) {
            if (field.getValue().length() > 999) {
                throw new AdditionalDataException("Sub-field " + field.getKey() + " is too long");
            }
            p48.append(String.format("%02d%03d", field.getKey(), field.getValue().length())).append(field.getValue());
        }
        return p48.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    public AdditionalData parse(byte[] p48) throws AdditionalDataException {
        if (p48 == null || p48.length < 2) {
            throw new AdditionalDataException("No additional data");
        }
        String text = new String(p48, StandardCharsets.ISO_8859_1);
        try {
            AdditionalData data = new AdditionalData(Integer.parseInt(text.substring(0, 2)));
            int pos = 2;
            while (pos < text.length()) {
                int id = Integer.parseInt(text.substring(pos, pos + 2));
                int length = Integer.parseInt(text.substring(pos + 2, pos + 5));
                data.fields.put(id, text.substring(pos + 5, pos + 5 + length));
                pos += 5 + length;
            }
            return data;
        } catch (RuntimeException e) {
            throw new AdditionalDataException("Invalid additional data: " + text, e);
        }
    }
}
