package com.pos.client.api.config;

/**
 * Replacement of the core API's ServiceType configuration entity: the short description that keys
 * a card issuer's service limits.
 */
public class ServiceType {

    private final String serviceTypeDescrS;

    public ServiceType(String serviceTypeDescrS) {
        this.serviceTypeDescrS = serviceTypeDescrS;
    }

    public String getServiceTypeDescrS() {
        return serviceTypeDescrS;
    }
}
