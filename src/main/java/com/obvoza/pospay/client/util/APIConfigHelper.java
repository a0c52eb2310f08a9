package com.obvoza.pospay.client.util;

import com.pos.client.api.config.ServiceType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Maps the long service names the client uses to the service types of the reference data, whose
 * short names key a card issuer's service limits.
 */
@Component
public class APIConfigHelper {

    private static final Map<String, ServiceType> SERVICE_TYPES = Map.of(
            "Purchase", new ServiceType("PUR"),
            "PurchaseWithCashBack", new ServiceType("PWC"),
            "Return", new ServiceType("RET"));

    /**
     * Returns null for a service that has no limits.
     */
    public ServiceType getServiceTypeByDescrL(String longServiceName) {
        // A null name throws NullPointerException, because maps from Map.of reject null lookups;
        // an unknown name gives null.
        return SERVICE_TYPES.get(longServiceName);
    }
}
