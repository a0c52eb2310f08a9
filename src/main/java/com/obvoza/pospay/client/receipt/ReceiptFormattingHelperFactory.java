package com.obvoza.pospay.client.receipt;

import com.obvoza.pospay.client.dialog.generic.impl.GenericMessageHelper;

import java.util.Locale;

/**
 * Chooses the receipt formatting helper for a locale.
 */
public final class ReceiptFormattingHelperFactory {

    private ReceiptFormattingHelperFactory() {
    }

    /**
     * Every locale is served by the base helper: its words come from the message helper, which
     * already reads the bundle of the configured locale, and no locale has rules of its own.
     */
    public static BaseReceiptFormattingHelper getHelper(GenericMessageHelper messageHelper, Locale locale) {
        // A new helper is made on every call. The locale argument is not read.
        return new BaseReceiptFormattingHelper(messageHelper);
    }
}
