/*
 * Checks that the default property-file loader yields the configured booking URL and the Basic
 * token of pos and secret. It also checks that a timeout that is not a number makes getConfig
 * throw an IllegalStateException whose message starts with the configuration-error prefix.
 */
package com.gallabex.webpos.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PropfileConfigLoaderTest
{

    @Test
    public void defaultLoaderReadsWebposProperties()
    {
        ServiceConfig config = ConfigFactory.getPropfileConfigLoader().getConfig();
        assertEquals("http://localhost:8765/webpos", config.getBookingURL());
        // Base64 of "pos:secret"
        assertEquals("cG5zHtDjL4GlgI==", config.getAuthToken());
    }

    @Test
    public void nonNumericTimeoutIsAConfigurationError()
    {
        try
        {
            new PropfileConfigLoader("/bad-timeout.properties").getConfig();
            fail("expected IllegalStateException");
        }
        catch(IllegalStateException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("WebPOS configuration error"));
        }
    }

}
