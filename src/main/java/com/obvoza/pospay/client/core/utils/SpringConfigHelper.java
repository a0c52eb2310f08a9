package com.obvoza.pospay.client.core.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Reads the settings from the Spring environment, so a -Dkey=value on the command line overrides
 * the settings file here as well.
 */
@Component
public class SpringConfigHelper implements IConfigHelper {

    @Autowired
    private Environment environment;

    @Override
    public String getConfig(String key) {
        // An unset key gives null, as IConfigHelper promises; no default is applied here.
        return environment.getProperty(key);
    }
}
