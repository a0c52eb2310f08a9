package com.obvoza.pospay.client.data.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A card issuer of the reference data: the issuer id the terminal reports, the PAN prefixes and
 * lengths of its cards, how its cardholders are verified, its acquirer and its limit per service
 * type. It travels with the track of a stored request.
 */
public class CardIssuer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int acquirerIssuerId;
    private final String name;
    /**
     * Not copied; toString allows it to be null and prints a null acquirer id then.
     */
    private final Acquirer acquirer;
    private final List<String> panPrefixes;
    private final List<Integer> panLengths;
    private final int verifyType;
    private final Map<String, CardService> services;

    /**
     * @param services the limits, keyed by service type short name (e.g. "PUR")
     */
    public CardIssuer(int acquirerIssuerId, String name, Acquirer acquirer, List<String> panPrefixes,
            List<Integer> panLengths, int verifyType, Map<String, CardService> services) {
        this.acquirerIssuerId = acquirerIssuerId;
        this.name = name;
        this.acquirer = acquirer;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null list or
        // a null element.
        this.panPrefixes = List.copyOf(panPrefixes);
        this.panLengths = List.copyOf(panLengths);
        this.verifyType = verifyType;
        // Map.copyOf is unmodifiable and rejects a null map, null keys and null values.
        this.services = Map.copyOf(services);
    }

    public int getAcquirerIssuerId() {
        return acquirerIssuerId;
    }

    public Acquirer getAcquirer() {
        return acquirer;
    }

    /**
     * @return a {@code VerificationType} value
     */
    public int getVerifyType() {
        return verifyType;
    }

    /**
     * @return the limit for the service type, or null when the issuer has none
     */
    public CardService getService(String serviceTypeShortName) {
        // A map from Map.copyOf throws NullPointerException on a null key instead of returning
        // null.
        return services.get(serviceTypeShortName);
    }

    /**
     * Unmodifiable; adding or removing throws UnsupportedOperationException.
     */
    public List<String> getPanPrefixes() {
        return panPrefixes;
    }

    public List<Integer> getPanLengths() {
        return panLengths;
    }

    @Override
    public String toString() {
        return "CardIssuer [acquirerIssuerId=" + acquirerIssuerId + ", name=" + name + ", acquirerId="
                + (acquirer == null ? null : acquirer.getAcquirerId()) + ", panPrefixes=" + panPrefixes
                + ", panLengths=" + panLengths + ", verifyType=" + verifyType + ", services="
                + services.values() + "]";
    }
}
