package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * A named piece of additional data attached to a request, e.g. "POSPAY_BITMAP" with base64 text.
 */
public class AdditionalDataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    /**
     * Without equals and hashCode, a set holds items by identity, so two items with the same name
     * and value are both kept.
     */
    public AdditionalDataItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
