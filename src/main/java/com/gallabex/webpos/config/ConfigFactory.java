/*
 * Hands out a fresh PropfileConfigLoader on each call, typed as ConfigLoader and set to read the
 * default properties resource.
 */
package com.gallabex.webpos.config;

public class ConfigFactory
{
    public static ConfigLoader getPropfileConfigLoader()
    {
        return new PropfileConfigLoader(); 
    }
}
