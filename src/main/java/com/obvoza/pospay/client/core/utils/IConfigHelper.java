package com.obvoza.pospay.client.core.utils;

/**
 * Reads a setting of the client by its key.
 */
public interface IConfigHelper {

    /**
     * Returns the value, or null when the key is not set.
     */
    String getConfig(String key);
}
