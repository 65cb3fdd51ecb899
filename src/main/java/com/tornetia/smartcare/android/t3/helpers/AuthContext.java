package com.tornetia.smartcare.android.t3.helpers;

import java.io.Serializable;

/**
 * Customer and application IDs are fixed at construction and must not be blank. User ID,
 * environment and culture may be set later and may be null.
 */
public class AuthContext implements Serializable
{
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after compatible
     * changes to this class; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = -4338485528767665402L;

    /**
     * Customer ID (required)
     */
    private final String customerId;

    /**
     * Application ID (required)
     */
    private final String applicationId;

    /**
     * User ID (optional)
     */
    private String userId;

    /**
     * Environment (optional), default value "Development"
     */
    private String environment;

    /**
     * Culture (optional)
     */
    private String culture;

    /**
     * Constructor may be used to create a context with required fields Customer ID and Application ID.
     * Default values will be used for all other fields.
     * @param customerId customer identifier
     * @param applicationId application identifier
     */
    public AuthContext(String customerId, String applicationId)
    {
        // Whitespace-only IDs are rejected too, but accepted values are stored untrimmed.
        if (customerId == null || customerId.trim().length() == 0)
        {
            throw new IllegalArgumentException("Customer ID cannot be null or empty.");
        }
        if (applicationId == null || applicationId.trim().length() == 0)
        {
            throw new IllegalArgumentException("Application ID cannot be null or empty.");
        }

        this.customerId = customerId;
        this.applicationId = applicationId;
    }

    /**
     * Get Customer ID
     * @return Customer ID
     */
    public String getCustomerId()
    {
        return customerId;
    }

    /**
     * Get Application ID
     * @return Application ID
     */
    public String getApplicationId()
    {
        return applicationId;
    }

    /**
     * Get User ID
     * @return User ID
     */
    public String getUserId()
    {
        return userId;
    }

    /**
     * Set User ID
     * @param userId User ID
     */
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Get Culture
     * @return Culture
     */
    public String getCulture()
    {
        // This may return null or blank; ActionLauncher then sends "en-US".
        return culture;
    }

    /**
     * Set Culture
     * @param culture Culture
     */
    public void setCulture(String culture)
    {
        this.culture = culture;
    }

    /**
     * Get Environment
     * @return Environment, default value is "Development"
     */
    public String getEnvironment()
    {
        // A blank stored value also falls back, so setEnvironment("  ") still reads back as
        // "Development".
        if (environment == null || environment.trim().length() <= 0) {
            // If environment is not set, defaults to "Development".
            return "Development";
        }
        else {
            return environment;
        }
    }

    /**
     * Set Environment
     * @param environment Environment
     */
    public void setEnvironment(String environment)
    {
        this.environment = environment;
    }
}
