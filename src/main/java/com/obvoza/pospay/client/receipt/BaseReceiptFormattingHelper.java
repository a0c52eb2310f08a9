package com.obvoza.pospay.client.receipt;

import com.obvoza.pospay.client.api.AuthorizationMethod;
import com.obvoza.pospay.client.api.PosEntryMode;
import com.obvoza.pospay.client.dialog.generic.impl.GenericMessageHelper;

/**
 * Turns the codes stored with a transaction into the words printed on its receipt. The words
 * are the message-bundle entries {@code pospay.client.generics.receipt.*}; a code without one is
 * printed as it is.
 */
public class BaseReceiptFormattingHelper {

    /**
     * Keys are built as this prefix plus a group and the enum name, for example
     * ...receipt.entryMode.<name>.
     */
    private static final String KEY = "pospay.client.generics.receipt.";

    /** The terminal's identification method for a signature. */
    private static final String SIGNATURE = "@";

    private final GenericMessageHelper messageHelper;

    public BaseReceiptFormattingHelper(GenericMessageHelper messageHelper) {
        this.messageHelper = messageHelper;
    }

    /**
     * The way the card was read, from the stored PosEntryMode code.
     */
    public String parsePosEntryMode(String posEntryMode) {
        for (PosEntryMode mode : PosEntryMode.values()) {
            // The match is on toString, the stored code, while the bundle key uses name(). The two
            // may differ.
            if (mode.toString().equals(posEntryMode)) {
                return text("entryMode." + mode.name(), posEntryMode);
            }
        }
        // A null or unknown code is returned unchanged.
        return posEntryMode;
    }

    /**
     * The way the transaction was authorised, from the stored AuthorizationMethod code. An
     * authorised return reads as a refund whatever way it was authorised (a voice authorisation
     * stores its own code), as the completion handling records it.
     */
    public String getAuthorisationMethod(String authMethod, String serviceName) {
        // A Return with any code except NOT_AUTHORIZED prints as REFUND. A Return with a null code
        // stays null.
        boolean authorisedReturn = "Return".equals(serviceName) && authMethod != null
                && !AuthorizationMethod.NOT_AUTHORIZED.toString().equals(authMethod);
        String code = authorisedReturn ? AuthorizationMethod.REFUND.toString() : authMethod;
        for (AuthorizationMethod method : AuthorizationMethod.values()) {
            if (method.toString().equals(code)) {
                return text("authMethod." + method.name(), code);
            }
        }
        return authMethod;
    }

    /**
     * What the card was used for: the service, followed by the terminal's account type when it
     * reported one.
     */
    public String getCardUsage(String accountType, String serviceName) {
        // With no account type, only the service name is printed.
        return accountType == null ? serviceName : serviceName + " " + accountType;
    }

    /**
     * How the cardholder was verified: a signature, or else verified by the issuer when the
     * transaction went online and by the card when it did not.
     */
    public String parseVerificationMethod(String verificationMethod, boolean isOnline) {
        if (verificationMethod == null) {
            return null;
        }
        // Any code other than "@" is read as verified by the issuer or the card, depending on
        // isOnline.
        if (SIGNATURE.equals(verificationMethod)) {
            return text("verification.signature", verificationMethod);
        }
        return text(isOnline ? "verification.online" : "verification.offline", verificationMethod);
    }

    private String text(String key, String code) {
        String text = messageHelper.getMessage(KEY + key);
        return text == null ? code : text;
    }
}
