package com.obvoza.pospay.client.core.preauth;

import org.springframework.stereotype.Component;

/**
 * Formats the pre-authorisation id the server returned for the ECR, which later sends it back to
 * adjust, close or delete the pre-authorisation.
 */
@Component
public class PreAuthRequestHelper {

    /**
     * The id arrives in a P44 sub-field that may be padded with spaces; the ECR gets the bare id.
     */
    public String formatPreAuthIdForResponse(String preAuthId) {
        // A null id throws NullPointerException. Example: "  AB12  " becomes "AB12".
        return preAuthId.trim();
    }
}
