package com.gallabex.webpos.config;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The settings of the WebPOS connection, as read by a ConfigLoader.
 */
public class ServiceConfig implements Serializable
{

    private String serviceName;

    private String bookingURL;

    private String user;

    private String authToken;

    private int requestTimeout;

    private int terminalCount;

    public ServiceConfig(String serviceName, String bookingURL, String user, String authToken, int requestTimeout, int terminalCount)
    {
        this.serviceName = serviceName;
        this.bookingURL = bookingURL;
        this.user = user;
        this.authToken = authToken;
        this.requestTimeout = requestTimeout;
        this.terminalCount = terminalCount;
    }

    /**
     * The token of HTTP Basic authentication: Base64 of "user:password". A null user or password
     * is taken as the text "null".
     */
    public static String createAuthToken(String user, String password)
    {
        return Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public String getBookingURL()
    {
        return bookingURL;
    }

    public String getAuthToken()
    {
        return authToken;
    }

}
