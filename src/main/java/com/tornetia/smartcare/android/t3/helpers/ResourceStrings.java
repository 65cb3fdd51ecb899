/*
 * Holds string constants shared across the app: stored-data file names and keys, package-qualified
 * extra keys, button and menu labels, user-facing messages and URL prefixes. In the shown code,
 * NotificationRetriever reads NOTIFICATION_FILENAME and NOTIFICATION_DATA to load saved
 * notifications.
 */
package com.tornetia.smartcare.android.t3.helpers;

public final class ResourceStrings
{
	private ResourceStrings()
	{
	}

	public static final String HISTORY_FILENAME = "t3history";
	/**
	 * Used as the shared-preferences file name for saved notifications; renaming it means
	 * previously stored data is no longer found.
	 */
	public final static String NOTIFICATION_FILENAME = "t3notifications";
	public static final String PREVIOUS_BANNER_FILENAME = "t3previousBanner";
	public final static String TOUCHMAP_FILENAME = "t3touchmap";
	public final static String T3_SETTINGS_KEY = "t3settings";

	public static final String LIVE_AGENT = "Live Agent";

	/**
	 * Each key is prefixed with the app's package name, which keeps it distinct from keys used by
	 * other code.
	 */
	public final static String LAUNCH_NOTIFICATIONS = "com.tornetia.smartcare.android.t3.launch_notifications";
	public final static String HISTORY_RECORD_KEY = "com.tornetia.smartcare.android.t3.history_record";
	public final static String SEARCH_PHRASE = "com.tornetia.smartcare.android.t3.search_phrase";
	public final static String SUPPORT_ISSUE = "com.tornetia.smartcare.android.t3.support_header";
	public final static String ACTION_VARIABLES = "com.tornetia.smartcare.android.t3.action_variables";
	/**
	 * The key, inside the notification preferences file, under which the serialized notification
	 * list is stored.
	 */
	public final static String NOTIFICATION_DATA = "com.tornetia.smartcare.android.t3.notification_data";
	public final static String TOUCHMAP_KEY = "com.tornetia.smartcare.android.t3.touchmap";
	public final static String TOUCHMAP_ENVIRONMENT = "com.tornetia.smartcare.android.t3.touchmap.environment";
	public final static String TOUCHMAP_UPDATED = "com.tornetia.smartcare.android.t3.touchmap.updated";
	public final static String TOUCHMAP_URL = "com.tornetia.smartcare.android.t3.touchmap.url";

	public final static String CLIENT_KEY = "clientKey";

	public final static String OK_TEXT = "Ok";
	public final static String CLOSE_TEXT = "Close";
	public static final String CANCEL_TEXT = "Cancel";
	public static final String CALL_TEXT = "Call Now";
	public static final String HOME_TEXT = "Home";
	public static final String BACK_TEXT = "Back";
	public static final String CLEAR_TEXT = "Clear";
	public static final String RETURN_TEXT = "Return";
	public static final String LOGOUT = "Log Out";

	public static final String HELP = "Help";
	public static final String HISTORY = "Search History";
	public static final String ABOUT = "About";

	public static final String NO_NOTIFICATIONS = "No ";
	public static final String NOTIFICATION_NOT_DELETED = "There was a problem deleting the selected notification. Click the Refresh button to see the most recent notifications.";
	public final static String LOADING = "Loading...";

	/**
	 * Each prefix ends with its own separator, so the remainder of a URL follows directly after
	 * it.
	 */
	public final static String T3_URL_PROTOCOL = "t3://";
	public final static String TEL_URL_PROTOCOL = "tel:";
	public final static String ABOUT_TITLE_URL_PREFIX = "about:title:";
	public final static String ABOUT_CLOSE_URL = "about:close";
	public final static String OPTIMUM_WEBSITE = "optimum.net";

	public final static String UNSUPPORTED_ACTION = "The action could not be launched.";

	public final static String NO_DATA = "No data was returned.";
	/**
	 * Contains a %s placeholder, so it must go through String.format with the file type before it
	 * is shown.
	 */
	public final static String NO_APPLICATION = "Your phone does not have an application to open the downloaded file. The file is type %s.";
	public final static String NO_CALENDAR = "Your phone does not have a calendar application that is supported by this widget.";
	public final static String NO_SERVICE_URL = "No service URL has been specified.";
	public final static String NO_FEEDBACK_TYPE = "No feedback type has been specified.";
	public final static String NO_METADATA_SOURCE = "No metadata source has been specified.";
	public final static String NO_GPS_DATA = "Your current location is unavailable. Make sure the device GPS settings are turned on.";
	public final static String NO_INTERNET_CONNECTION = "Your device is not connected to any network. This operation cannot continue.";
	public final static String SERVICE_DATA_ERROR = "An unexpected response was received from the SmartCare services. Make sure you are on a network with public internet access.";
	public final static String CONNECTION_FAILURE = "There was a problem connecting to the SmartCare services. Make sure you are connected to the internet.";
	public final static String UNSELECTED_OPTION_QUESTION = "Please select an answer to continue.";
	public final static String UNANSWERED_FREEFORM_QUESTION = "Please enter some text to continue.";
	/**
	 * The embedded newline splits the message across two lines when it is displayed.
	 */
	public final static String OFFLINE_BAR_MESSAGE = "You don't have a network connection right now.\nBut we can still help in a few ways:";
	public final static String OFFLINE_BAR_MESSAGE_CUSTOMIZED = "You are not connected to the internet.";
	public final static String UNSUPPORTED_VOICE_RECOGNITION = "This device does not support speech recognition.";
}
