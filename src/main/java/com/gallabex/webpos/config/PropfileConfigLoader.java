/*
 * Reads a classpath properties resource and turns it into a ServiceConfig. getConfig loads the
 * resource again on every call and reads six keys. It derives the auth token from user and
 * password through ServiceConfig.createAuthToken and parses the two integer settings. A load I/O
 * failure and a bad number both surface as IllegalStateException.
 */
package com.gallabex.webpos.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropfileConfigLoader implements ConfigLoader
{

    private String resourceName;
    
    /**
     * The leading slash makes Class.getResourceAsStream resolve the name from the classpath root
     * instead of this class's package.
     */
    private static final String RESOUCE_NAME_DEFAULT = "/webpos.properties";
    
    public PropfileConfigLoader() {
        resourceName = RESOUCE_NAME_DEFAULT;
    }
    
    public PropfileConfigLoader(String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public ServiceConfig getConfig()
    {
        ServiceConfig result = null;
        
        Properties propfile = new Properties();
        try (InputStream propInput = this.getClass().getResourceAsStream(resourceName))
        {
            propfile.load(propInput);
        }
        catch(IOException e)
        {
            throw new IllegalStateException("Could not load properties: " + e.getMessage());
        }
        
        try
        {
            String serviceName = propfile.getProperty("serviceName");
            
            String bookingURL = propfile.getProperty("bookingURL");

            String user = propfile.getProperty("webpos.user");

            String password = propfile.getProperty("webpos.password");

            String authToken = ServiceConfig.createAuthToken(user, password);
            
            // A missing key yields null, and Integer.parseInt(null) throws NumberFormatException,
            // so an absent setting lands in the same catch as a non-numeric one.
            int requestTimeout = Integer.parseInt(propfile.getProperty("requestTimeout"));

            int terminalCount = Integer.parseInt(propfile.getProperty("terminalCount"));
            
            result = new ServiceConfig(serviceName, bookingURL, user, authToken, requestTimeout, terminalCount);
            
        }
        catch(NumberFormatException e)
        {
            throw new IllegalStateException("WebPOS configuration error. Check requestTimeout and terminalCount.");

        }

        
        return result;
    }

    
}
