package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * A named value of the installation, e.g. "version", from the reference data.
 */
public class Attribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Only the value is exposed; the name shows only in toString.
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
