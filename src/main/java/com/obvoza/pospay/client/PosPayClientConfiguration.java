package com.obvoza.pospay.client;

import no.pospay.common.additionaldata.AdditionalDataFormatHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * The client's one Spring configuration: every bean of the client and the core, with the settings
 * of pospay.properties.
 */
@Configuration
@ComponentScan({"com.obvoza.pospay.client", "com.pos"})
@PropertySource("classpath:pospay.properties")
public class PosPayClientConfiguration {

    /**
     * Every ${key} must resolve, so a missing setting stops the start instead of leaving the
     * placeholder text in place.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        // Declared static so Spring registers this post-processor before the configuration's other
        // beans, as placeholder resolution requires.
        return new PropertySourcesPlaceholderConfigurer();
    }

    /**
     * The P48 codec comes from the shared additional-data library, which has no bean of its own.
     */
    @Bean
    public AdditionalDataFormatHandler additionalDataFormatHandler() {
        // This one instance is shared by every bean that autowires the codec, such as
        // CardExtensionsHandler.
        return new AdditionalDataFormatHandler();
    }
}
