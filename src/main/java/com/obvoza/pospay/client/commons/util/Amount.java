package com.obvoza.pospay.client.commons.util;

import java.io.Serializable;

/**
 * An amount in minor units with its type: 0 total, 1 cashback, 2 tip, 3 VAT, 5 surcharge,
 * 6 loyalty cash, 7 gambling. Two amounts are equal when value and type are, so a set of amounts
 * holds each pair once and can be compared with another set.
 */
public class Amount implements Serializable {

    private static final long serialVersionUID = 1L;

    private int value;

    private int type;

    /**
     * The no-argument form gives value 0 of type 0, a zero total.
     */
    public Amount() {
    }

    public Amount(int value, int type) {
        this.value = value;
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also rejects null, so equals(null) is false.
        if (!(other instanceof Amount)) {
            return false;
        }
        Amount amount = (Amount) other;
        return value == amount.value && type == amount.type;
    }

    @Override
    public int hashCode() {
        // This hash agrees with equals, since equal value and type give equal hashes. For example,
        // value 100 of type 1 gives 31 * 100 + 1 = 3101. Large values wrap around, which is
        // harmless for a hash.
        return 31 * value + type;
    }

    @Override
    public String toString() {
        return "Amount [value=" + value + ", type=" + type + "]";
    }
}
