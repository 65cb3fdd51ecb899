/*
 * Holds the string keys under which shared system values are stored and looked up, each value
 * being "s_" followed by a camel-case name. The private constructor leaves the class usable only
 * through its static fields.
 */
package com.tornetia.smartcare.android.t3.helpers;

/**
 * Defines the system variables available to all TorneTia mobile
 * applications so that is is easier for developers to remember how
 * the system variable keys.
 *
 */
public final class SystemVariables {

        /**
         * Must be private, this class should only ever be referenced statically.
         */
        private SystemVariables() {

        }
        
        /**
         * Keys are compared as exact strings, so readers and writers must match the case exactly,
         * as in "s_OS" versus "s_platformVersion".
         */
        public static final String Platform = "s_platform";
        public static final String PlatformVersion = "s_platformVersion";
        public static final String CustomerID = "s_customerId";
        public static final String ApplicationID = "s_applicationId";
        public static final String ApplicationVersion = "s_applicationVersion";
        public static final String SessionID = "s_sessionId";
        public static final String DeviceToken = "s_deviceToken";
        public static final String UserID = "s_userId";
        public static final String UserName = "s_userName";
        public static final String OS = "s_OS";
        public static final String Device = "s_device";
        public static final String AccessPointSSID = "s_accessPointSsid";
        public static final String AccessPointMAC = "s_accessPointMac";
        public static final String CultureCode = "s_cultureCode";
        public static final String T3Token = "s_t3token";
        public static final String HasTelephony = "s_hasTelephony";
        public static final String MDN = "s_mdn";
        public static final String MEID = "s_meid";
        public static final String TowerCellID = "s_towerCellId";
        public static final String ActionName = "s_actionName";
        public static final String LaunchNotifications = "s_launchNotifications";
        public static final String NotificationID = "s_notificationId";
        public static final String UserData = "s_userData";
        public static final String AdditionalValues = "s_additionalValues";
        public static final String SearchPhrase = "s_searchPhrase";
        public static final String T3URL = "s_t3Url";

        /**
         * A separate key from T3URL with its own value, so the two do not stand in for each other.
         */
        public static final String URL = "s_url";
}
