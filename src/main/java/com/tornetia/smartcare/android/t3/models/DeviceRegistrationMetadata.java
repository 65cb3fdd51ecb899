/*
 * Registration payload that pairs a device ID with an account ID and a fixed Android platform
 * marker. The constructor rejects null or empty IDs.
 */
package com.tornetia.smartcare.android.t3.models;

public class DeviceRegistrationMetadata {
    /**
     * Final and always "Android"; toString reports it for every instance.
     */
    public final String Platform = "Android";

    public String DeviceID;
    public String AccountID;

    public DeviceRegistrationMetadata(String deviceId, String accountId) {
        if (deviceId == null || deviceId.length() == 0) {
            throw new IllegalArgumentException("deviceId is not valid");
        }

        if (accountId == null || accountId.length() == 0) {
            throw new IllegalArgumentException("accountId is not valid");
        }

        this.DeviceID = deviceId;
        this.AccountID = accountId;
    }

    @Override
    public String toString() {
        // The null guards matter because the ID fields are public and can be set to null after
        // construction.
        return String.format("%s: DeviceID=%s, AccountID=%s, Platform=%s",
                getClass().getName(),
                this.DeviceID == null ? "null" : this.DeviceID,
                this.AccountID == null ? "null" : this.AccountID,
                this.Platform);
    }
}
