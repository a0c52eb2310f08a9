package com.obvoza.pospay.client.dialog.generic.impl;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the client's texts (dialog questions, event texts, receipt words) from the message bundle
 * pospay-messages for the configured locale.
 */
@Component
public class GenericMessageHelper {

    private static final Logger LOG = LoggerFactory.getLogger(GenericMessageHelper.class);

    @Value("${locale}")
    private Locale locale;

    private ResourceBundle bundle;

    @PostConstruct
    public void loadBundle() {
        // The bundle is loaded after injection, because the locale is not set in the constructor.
        // A missing bundle makes getBundle throw, and the bean fails to start.
        bundle = ResourceBundle.getBundle("pospay-messages", locale);
    }

    /**
     * Returns null when the bundle has no text for the key.
     */
    public String getMessage(String key) {
        // Checked first because getString throws MissingResourceException for an unknown key.
        if (!bundle.containsKey(key)) {
            LOG.debug("No message for {}", key);
            return null;
        }
        return bundle.getString(key);
    }
}
