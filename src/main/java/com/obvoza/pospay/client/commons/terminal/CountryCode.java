package com.obvoza.pospay.client.commons.terminal;

/**
 * The cardholder's language for the terminal's prompts, sent as its two-letter code.
 */
public class CountryCode {

    private final String code;

    public CountryCode(String code) {
        this.code = code;
    }

    /**
     * The two-letter code, for example "no".
     */
    @Override
    public String toString() {
        // The code goes out unchanged, with no change of case and no length check.
        return code;
    }
}
