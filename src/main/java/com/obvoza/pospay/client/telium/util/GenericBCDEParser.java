package com.obvoza.pospay.client.telium.util;

/**
 * Turns a five-byte bit field, such as the Terminal Verification Results, into one text line per
 * set bit. A subclass fills byteN[i][0] with the text of bit i of byte N, where index 0 is the
 * least significant bit (EMV b1) and index 7 the most significant (EMV b8).
 */
public abstract class GenericBCDEParser {

    private static final int BITS = 8;

    /**
     * Each entry is an array holding one text, read as texts[bit][0]; an unfilled entry stays null
     * and is appended as "null".
     */
    protected String[][] byte1 = new String[BITS][1];
    protected String[][] byte2 = new String[BITS][1];
    protected String[][] byte3 = new String[BITS][1];
    protected String[][] byte4 = new String[BITS][1];
    protected String[][] byte5 = new String[BITS][1];

    public abstract String getParserName();

    /**
     * Combines the texts of the five bytes, each given as two hex digits.
     */
    public abstract String executeParse(String input1, String input2, String input3, String input4,
                                        String input5);

    /**
     * Splits the hex string (two digits per byte, as Hex.encodeHex gives them) into its five bytes.
     * A missing byte is passed on as null, which its parseByteN rejects.
     */
    public String parse(String hex) {
        // Slots not filled below stay null, and their parseByteN then throws.
        String[] inputs = new String[5];
        for (int i = 0; i < inputs.length; i++) {
            // A shorter hex string fills only the leading bytes, so "8000" fills bytes 1 and 2;
            // characters beyond the tenth are ignored.
            if (hex != null && hex.length() >= 2 * i + 2) {
                inputs[i] = hex.substring(2 * i, 2 * i + 2);
            }
        }
        return executeParse(inputs[0], inputs[1], inputs[2], inputs[3], inputs[4]);
    }

    public String parseByte1(String input) {
        return parseByte(byte1, input);
    }

    public String parseByte2(String input) {
        return parseByte(byte2, input);
    }

    public String parseByte3(String input) {
        return parseByte(byte3, input);
    }

    public String parseByte4(String input) {
        return parseByte(byte4, input);
    }

    public String parseByte5(String input) {
        return parseByte(byte5, input);
    }

    /**
     * Lists the set bits from the most significant down, as the EMV tables do; a null or non-hex
     * input throws.
     */
    private String parseByte(String[][] texts, String input) {
        // Parsed in base 16, so "A0" is 160: bits 7 and 5 are set, giving the text at [7] and then
        // at [5].
        int value = Integer.parseInt(input, 16);
        StringBuilder result = new StringBuilder();
        for (int bit = BITS - 1; bit >= 0; bit--) {
            if ((value & (1 << bit)) != 0) {
                // Each text is followed by a newline, and a byte of 00 gives "".
                result.append(texts[bit][0]).append('\n');
            }
        }
        return result.toString();
    }
}
