/*
 * Rewrites service URLs so the api and portal hosts point at the configured environment, with an
 * isolation prefix inserted after the host label. The constructor checks and stores the
 * environment name, the customer id (returned as the tenant) and the prefix. getUrl(int) resolves
 * a string resource through the Context and passes it to getUrl(String), which does the rewriting
 * and logs each non-empty result.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;

/**
 * The EnvironmentUtility is designed to convert texts to the appropriate environment-specific text.
 */
public class EnvironmentUtility {
    /**
     * Tag is the runtime simple class name, "EnvironmentUtility" here, which is under the
     * 23-character cut.
     */
    private final String TAG = LoggingUtility.getTagFromObject(this);
    private final Context context;
    private final String environment;
    private final String tenant;
    private final String isolationPrefix;
    private LoggingUtility logger;

    /**
     * Throws IllegalArgumentException for a null context, a null or empty environment or
     * customerId, or a null isolationPrefix; an empty prefix is accepted and adds nothing to
     * rewritten hosts.
     */
    public EnvironmentUtility(Context context, String environment, String customerId, String isolationPrefix) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (environment == null || environment.length() == 0) {
            throw new IllegalArgumentException("environment is null or empty");
        }

        if (customerId == null || customerId.length() == 0) {
            throw new IllegalArgumentException("customerId is null or empty");
        }

        if (isolationPrefix == null) {
            throw new IllegalArgumentException("isolationPrefix is null");
        }

        this.context = context;
        this.environment = environment;
        this.tenant = customerId;
        this.isolationPrefix = isolationPrefix;

        logger = new LoggingUtility(context, TAG);
    }

    public String getEnvironment() {
        return this.environment;
    }

    public String getTenant() {
        return this.tenant;
    }

    public String getUrl(int urlResource) {
        return  getUrl(context.getString(urlResource));
    }

    /**
     * Null or empty input is returned unchanged and not logged. Environment names match
     * case-insensitively; a name outside the seven handled ones leaves the URL as it is but still
     * logs it. Each branch runs two case-insensitive regex replacements, one for the api host and
     * one for the portal host, each matched right after a double slash.
     */
    public String getUrl(String url) {
        String urlReturned = url;

        if (urlReturned != null && urlReturned.length() != 0) {
            if ("Development".equalsIgnoreCase(this.environment)) {
                urlReturned = urlReturned.replaceAll("(?i)//api.vendor.example", String.format("//api%sdev.vendor.example", this.isolationPrefix));
                urlReturned = urlReturned.replaceAll("(?i)//portal.vendor.example", String.format("//portal%sdev.vendor.example", this.isolationPrefix));
            } else if ("Stage".equalsIgnoreCase(this.environment)) {
                urlReturned = urlReturned.replaceAll("(?i)//api.vendor.example", String.format("//api%sstage.vendor.example", this.isolationPrefix));
                urlReturned = urlReturned.replaceAll("(?i)//portal.vendor.example", String.format("//portal%sstage.vendor.example", this.isolationPrefix));
            } else if ("Production".equalsIgnoreCase(this.environment)) {
                // Production adds only the prefix, so with an empty prefix the host name itself is
                // not altered, apart from lowercasing.
                urlReturned = urlReturned.replaceAll("(?i)//api.vendor.example", String.format("//api%s.vendor.example", this.isolationPrefix));
                urlReturned = urlReturned.replaceAll("(?i)//portal.vendor.example", String.format("//portal%s.vendor.example", this.isolationPrefix));
            } else if ("UAT".equalsIgnoreCase(this.environment)) {
                urlReturned = urlReturned.replaceAll("(?i)//api.vendor.example", String.format("//api%suat.vendor.example", this.isolationPrefix));
                urlReturned = urlReturned.replaceAll("(?i)//portal.vendor.example", String.format("//portal%suat.vendor.example", this.isolationPrefix));
            } else if ("Debug".equalsIgnoreCase(this.environment)) {
                urlReturned = urlReturned.replaceAll("(?i)//api.vendor.example", String.format("//api%sdebug.vendor.example", this.isolationPrefix));
                urlReturned = urlReturned.replaceAll("(?i)//portal.vendor.example", String.format("//portal%sdebug.vendor.example", this.isolationPrefix));
            } else if ("Test".equalsIgnoreCase(this.environment)) {
                urlReturned = urlReturned.replaceAll("(?i)//api.vendor.example", String.format("//api%stest.vendor.example", this.isolationPrefix));
                urlReturned = urlReturned.replaceAll("(?i)//portal.vendor.example", String.format("//portal%stest.vendor.example", this.isolationPrefix));
            } else if ("Demo".equalsIgnoreCase(this.environment)) {
                urlReturned = urlReturned.replaceAll("(?i)//api.vendor.example", String.format("//api%sdemo.vendor.example", this.isolationPrefix));
                urlReturned = urlReturned.replaceAll("(?i)//portal.vendor.example", String.format("//portal%sdemo.vendor.example", this.isolationPrefix));
            }

            logger.logInfo(String.format("Converted URL: %s", urlReturned));
        }

        return urlReturned;
    }
}
