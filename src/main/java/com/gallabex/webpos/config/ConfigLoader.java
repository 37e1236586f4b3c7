package com.gallabex.webpos.config;

/**
 * Provides the configuration for the WebPOS connection.
 */
public interface ConfigLoader
{

    /**
     * Returns the settings from which TransactionManager reads the booking URL and auth token.
     */
    public ServiceConfig getConfig();

}
