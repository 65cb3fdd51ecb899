package com.tornetia.smartcare.android.t3.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.tornetia.smartcare.android.t3.IntentLauncherActivity;
import com.tornetia.smartcare.android.t3.SmartCareAppBase;
import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.t3.models.Constant;
import com.tornetia.smartcare.android.t3.models.EventMetadata;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.Target;
import com.tornetia.smartcare.android.t3.models.UserToken;
import com.tornetia.smartcare.android.widgets.BrowserActivity;
import com.tornetia.smartcare.android.widgets.DrawerBrowserActivity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Builds a sorted map of launch variables (action constants, "q_" query values and "s_" system
 * values), picks the Android or Default target of an action, and starts the matching activity
 * through the source activity. It reports each launch in the background with ActionReportTask.
 */
public class ActionLauncher {
	private final String TAG = LoggingUtility.getTagFromObject(this);
	private final Activity context;
	private final UserToken user;

	/**
	 * When true, web targets open DrawerBrowserActivity without FLAG_ACTIVITY_SINGLE_TOP, and
	 * every launch uses request code 727272 instead of the result code constants. Only the
	 * three-argument constructor sets it.
	 */
	private boolean      usesSlideoutMenu = false;
	
	private static final String CHARSET_NAME = "UTF-8";
	/**
	 * An action variable named "q_zip" reads the result attribute "zip" and is stored under the
	 * full name "q_zip".
	 */
	private static final String QUERY_VARIABLE_PREFIX = "q_";
	
	private LoggingUtility logger;
	
	public static final String ADDITIONAL_USER_ID_SEPARATOR = "|";
	
	/**
	 * result code used for returning a result when launching the {@link BrowserActivity}
	 */
	public static final int BROWSER_RESULT_CODE = 93212;
	
	/**
	 * result code used for returning a result when launching the {@link IntentLauncherActivity}.
	 */
	public static final int NATIVE_LAUNCHER_RESULT_CODE = 93440;
	
	/**
	 * Creates a new ActionLauncher for the specified UserToken (user and other info)
	 * @param context - the source {@link android.app.Activity} from which actions are launched - 
	 * 			    all intents are launched via this activity's Context and startActivity
	 * 				on this activity is called on accordingly
	 * @param user - Token representing the current user of the application
	 * @param usesSlideoutMenu - true if we are using slide out menus.
	 */
	public ActionLauncher(Activity context, UserToken user, boolean usesSlideoutMenu) {
		// Every intent is built from this activity and started on it, so it is required. The user
		// may be null, in which case no s_user* variables are added.
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		this.context = context;
		this.user = user;
        this.usesSlideoutMenu = usesSlideoutMenu;
        logger = new LoggingUtility(context, TAG);
	}
	
	/**
	 * Creates a new ActionLauncher for the specified context
	 * @param context - the source {@link android.app.Activity} from which actions are launched - 
	 * 			    all intents are launched via this activity's Context and startActivity
	 * 				on this activity is called on accordingly
	 */
	public ActionLauncher(Activity context, UserToken user) {
		// This constructor leaves usesSlideoutMenu false.
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		this.context = context;
		this.user = user;
        logger = new LoggingUtility(context, TAG);
	}
	
	public ActionLauncher(Activity context) {
		this(context, null);
	}
	
	/**
	 * Asynchronously reports the launching of an action with the specifed event ID
	 * 
	 * @param eventID - the event ID to be reported
	 */
	public void launchAction(String eventID) {
		// Whitespace-only IDs are dropped here; ActionReportTask itself rejects only null and "".
		if (eventID == null || eventID.trim().length() == 0)
		{
			return;
		}
		
		logger.logInfo(String.format("launchAction eventID = %s", eventID));
		
		// The action name and search phrase are null here, so s_actionName and s_searchPhrase are
		// empty strings.
		Map<String, String> variables = new TreeMap<String, String>();
		setSystemVariables(variables, null, null);
		
        // This intent only carries the variables to the report task; it is never started here.
        Intent intent = new Intent(context, IntentLauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.tornetia.smartcare.android.t3.action_variables", (Serializable)variables);
        
        new ActionReportTask(eventID, null, null).execute(intent);
	}
	
	/**
	 * 
	 * @param actionResult
	 * @param launchNotifications if true - launch from notifications are enabled
	 * @param searchPhrase the phrase the user searched for, if any
	 * @return true if a widget was launched
	 */
	public boolean launchWidget(ActionResult actionResult, boolean launchNotifications, String searchPhrase) {
        // A null result returns false with no side effects. The active cell name is set before any
        // target is checked, so it changes even when nothing launches.
        if (actionResult != null)
        {
            Action action = actionResult.getAction();
            SmartCareAppBase app = (SmartCareAppBase)context.getApplicationContext();
            
            String cellName = actionResult.getConfirmationText();
            app.setActiveCellName(cellName);

            if (action != null && action.Targets != null)
            {
            	// The first "Android" target wins regardless of its position. Its result is
            	// returned as is, so a Default target is not tried when the Android one fails to
            	// launch.
            	for (Target target: action.Targets)
            	{
            		// check to see if this target is specifically for Android
            		if (target.Platform != null && target.Platform.trim().equalsIgnoreCase("Android"))
            		{
            			return launchWidgetForTarget(actionResult, target, launchNotifications, searchPhrase);
            		}
            	}
            	
            	// nothing with a specific Android platform was found, check for a Default
            	for (Target target: action.Targets)
            	{
            		// check to see if this target is the Default one
            		if (target.Platform != null && target.Platform.trim().equalsIgnoreCase("Default"))
            		{
            			return launchWidgetForTarget(actionResult, target, launchNotifications, searchPhrase);
            		}
            	}            	
            }

        }
        
        return false;
	}
	
	private boolean launchWidgetForTarget(ActionResult actionResult, Target target, boolean launchNotifications,
			String searchPhrase) {
        boolean didLaunch = false;

        // A blank Resource, null Type or unrecognised Type yields false. Type names match
        // case-insensitively.
        if (target != null && target.Resource != null &&
        		target.Resource.trim().length() != 0 && target.Type != null)
        {
        	if (target.Type.equalsIgnoreCase("Web"))
            {
                didLaunch = launchWebWidget(actionResult, target, launchNotifications, searchPhrase);
            }
            else if (target.Type.equalsIgnoreCase("URL"))
            {
                didLaunch = launchURLWidget(actionResult, target, launchNotifications, searchPhrase);
            }
            else if (target.Type.equalsIgnoreCase("Native"))
            {
                didLaunch = launchNativeWidget(actionResult, target, launchNotifications, searchPhrase);
            }
        }
        
        return didLaunch;
	}

	private Map<String, String> getVariables(ActionResult actionResult, String searchPhrase)
	{
		Map<String, String> variables = new TreeMap<String, String>();
        
        // The action is non-null here because launchWidget only gets this far with a non-null
        // action.
        Action action = actionResult.getAction();
        if (action.Constants != null)
        {
            for (Constant constant: action.Constants)
            {
                if (constant != null && constant.Name != null && constant.Name.trim().length() > 0 && constant.Value != null) {
                    variables.put(constant.Name, constant.Value);
                }
            }
        }

        if (action.Variables != null)
        {
            for (String variableName: action.Variables)
            {
                // only process query variables if Action has variable names listed
                if (variableName != null && variableName.startsWith(QUERY_VARIABLE_PREFIX))
                {
                    String variableValue = getQueryVariableValue(actionResult,
                            variableName.substring(QUERY_VARIABLE_PREFIX.length()));
                    // An attribute that is missing or mapped to null adds no entry.
                    if (variableValue != null) {
                        variables.put(variableName, variableValue);
                    }
                }
            }
        }
        
        // System variables are written last, so they overwrite any constant or query variable with
        // the same name.
        setSystemVariables(variables, action.Name, searchPhrase);
        return variables;
	}
	
	/**
     * Adds the system variables from the intent data and context to the variables map.
     */
    private void setSystemVariables(Map<String, String> variables, String actionName, String searchPhrase)
    {
    	final IntentData settings = SettingsHelper.get(context);
    	
        AuthContext intentContext = settings.getContext();
        
        // add user data
        if (user != null) {
            if (user.hasValue()) {
                variables.put("s_userId", user.getValue().trim());
            }
            if (user.getUserName() != null && user.getUserName().length() > 0) {
                variables.put("s_userName", user.getUserName());
            }
            if (user.getUserData() != null && user.getUserData().length() > 0) {
                variables.put("s_userData", user.getUserData());
            }
            if (user.getT3Token() != null && user.getT3Token().length() > 0) {
                variables.put("s_t3token", user.getT3Token());
            }       	
            // The values are joined with commas, e.g. {"a","b"} gives "a,b". A value containing a
            // comma would make the list ambiguous, so it throws.
            if (user.getAdditionalValues() != null && user.getAdditionalValues().length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String value : user.getAdditionalValues()) {
                    if (value.contains(",")) {
                        throw new RuntimeException(String.format("UserToken AdditionalValues may not contain a comma. value found = '%s'", value));
                    }
                    sb.append(value);
                    sb.append(",");
                }
                // The length check covers the case where no separator was appended.
                variables.put("s_additionalValues", sb.length() > 0 ? sb.substring(0, sb.length() -1) : "");
            }
        }
        
        // add auth data
        if (intentContext != null) {
        	// Missing IDs are stored as "" rather than left out: applyURLVariables replaces only
        	// keys present in the map, so an absent key would leave "{:s_applicationId}" in the
        	// URL.
        	if (intentContext.getApplicationId() != null) {
        		variables.put("s_applicationId", intentContext.getApplicationId());
        	}
        	else {
        		variables.put("s_applicationId", "");
        	}
        	if (intentContext.getCustomerId() != null) {
        		variables.put("s_customerId", intentContext.getCustomerId());
        	}
        	else {
        		variables.put("s_customerId", "");
        	}
        	
        	String cultureCode = intentContext.getCulture();
        	if (cultureCode == null || cultureCode.trim().length() <= 0) {
        		// no culture code was specified, use default US English
        		cultureCode = "en-US";
        	}
        	
    		variables.put("s_cultureCode", cultureCode);
        }
        else {
        	// put in blank auth data and default culture to when no context is specified
    		variables.put("s_applicationId", "");
    		variables.put("s_customerId", "");
    		variables.put("s_cultureCode", "en-US");
        }
        
        // add session information
        UUID uuid = ClientKeyHelper.getOrGenerateKey(context);
        String sessionId = uuid.toString();
        variables.put("s_sessionId", sessionId);
        
        if (actionName != null && actionName.trim().length() > 0) {
        	variables.put("s_actionName", actionName);
        }
        else {
        	variables.put("s_actionName", "");
        }
        
        if (searchPhrase != null && searchPhrase.trim().length() > 0) {
        	variables.put("s_searchPhrase", searchPhrase);
        }
        else {
        	variables.put("s_searchPhrase", "");
        }
        
        // add Device data
        variables.put("s_device", android.os.Build.DEVICE);
        if (settings.getDeviceToken() != null && settings.getDeviceToken().trim().length() > 0) {
        	variables.put("s_deviceToken", settings.getDeviceToken());
        }
        else {
        	variables.put("s_deviceToken", "");
        }
        variables.put("s_OS", android.os.Build.VERSION.RELEASE);
        variables.put("s_platform", "android");
        variables.put("s_platformVersion", android.os.Build.VERSION.RELEASE);
        
        
        // add the application version
        String applicationVersion = "unknown";
        
        // If the package cannot be found, the version is reported as "unknown".
        try {
			applicationVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			applicationVersion = "unknown";
		}
        
        variables.put("s_applicationVersion", applicationVersion);
        
        //
        // get telephony info
        //
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
        	// set if this device has a phone or not
        	if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        		// this device is not a phone and does not have telephony available
        		variables.put("s_hasTelephony", "false");
        	}
        	else {
        		// this device appears to have the capability to make (and receive) phone calls
        		variables.put("s_hasTelephony", "true");
        	}
        	
        	// translate my phone number to the mdn
            String mdn = telephonyManager.getLine1Number();
            if (mdn != null) {
            	variables.put("s_mdn", mdn);
            }
            else {
            	// set it to an empty string so that any client replacing this variable will not get a null value	
            	variables.put("s_mdn", "");
            }

            // translate my identifier to the meid
            String meid = telephonyManager.getDeviceId();
            if (meid != null) {
            	variables.put("s_meid", meid);
            }
            else{
            	// set it to an empty string so that any client replacing this variable will not get a null value	
            	variables.put("s_meid", "");
            }
            
            // retrieves the cellular tower I am connected to and use it as the cell id
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation != null) {
            	if (cellLocation instanceof GsmCellLocation) {
            		// I have a Gsm tower location
            		GsmCellLocation gsmLocation = (GsmCellLocation)cellLocation;
            		variables.put("s_towerCellId", Integer.toString(gsmLocation.getCid()));
            	}
            	else if (cellLocation instanceof CdmaCellLocation) {
            		// I have a cdma cellular tower location
            		CdmaCellLocation cdmaLocation = (CdmaCellLocation)cellLocation;
            		variables.put("s_towerCellId", Integer.toString(cdmaLocation.getBaseStationId()));
            	}
            	else {
            		// There is an unknown location type.  Set a  default value
            		variables.put("s_towerCellId", "0");
            	}
            }
            else {
            	// set the location to 0 as we have no location
            	variables.put("s_towerCellId", "0");
            }   
        }
        else {
        	// if no telephony is found set the s_mdn and s_meid to empty string.  Setting them to
        	// null is possible, but may cause other errors when trying to perform a replacement on them.
        	variables.put("s_mdn", "");
        	variables.put("s_meid", "");
        	// if the towerId is not found upload a value of 0
        	variables.put("s_towerCellId", "0");
        	variables.put("s_hasTelephony", "false");
        }
        
        
        //
        // get wireless network info
        //
        WifiManager myWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // When the manager exists but gives no connection info, neither s_accessPoint key is
        // added, so their placeholders stay in a URL unreplaced.
        if (myWifiManager != null) {
        	WifiInfo wifiInfo = myWifiManager.getConnectionInfo();
        	// if there is no wifi connection information then do not send anything up to server
        	if (wifiInfo != null) {
        		String nw = wifiInfo.getBSSID();
        		if (nw != null) {
        			variables.put("s_accessPointMac", nw);
        		}
        		else {
        			// set the network to a blank string if it is null
        			variables.put("s_accessPointMac", "");
        		}

        		nw = wifiInfo.getSSID();
        		if (nw != null) {
        			variables.put("s_accessPointSsid", nw);
        		}
            	else {
            		// set the ssid to a blank string if it is null
            		variables.put("s_accessPointSsid", "");
            	}
        	}
        }
        else {
        	// set the network name and ssid to a blank string so that a replacement will not result in an
        	// null value
        	variables.put("s_accessPointMac", "");
        	variables.put("s_accessPointSsid", "");
        }
    }

    private String getQueryVariableValue(ActionResult actionResult,
                                         String variableName) {
        Map<String, String> attributes = actionResult.getAttributes();
        // A key mapped to null returns null, the same as a missing key.
        if (attributes != null && attributes.containsKey(variableName)) {
            return attributes.get(variableName);
        }
        return null;
    }

    private String getConstantValue(ActionResult actionResult, String constantName)
    {
        if (actionResult.getAction() != null && actionResult.getAction().Constants != null) {
            for (int i = 0; i < actionResult.getAction().Constants.length; i++) {
                // Names match case-insensitively and the first match wins, unlike getVariables,
                // which uses names exactly.
                if (actionResult.getAction().Constants[i] != null && constantName.equalsIgnoreCase(actionResult.getAction().Constants[i].Name)) {
                    return actionResult.getAction().Constants[i].Value;
                }
            }
        }
        return null;
    }
    
    /**
     * Replaces each "{:name}" in the Resource with the URL-encoded value, e.g. "a b&c" becomes
     * "a+b%26c". Values starting with &, #, ? or + are inserted raw so they can carry URL syntax.
     * Every occurrence is replaced. If encoding fails, that placeholder stays unchanged.
     */
    private String applyURLVariables(Target target, Map<String, String> variables)
    {
        String url = target.Resource;

        if (variables != null && variables.size() != 0)
        {
            for (String key : variables.keySet())
            {
                String variable = String.format("{:%s}", key);
                if (target.Resource.contains(variable))
                {
                    String value = variables.get(key);

                    if (!(value.startsWith("&") || value.startsWith("#")
                            || value.startsWith("?") || value.startsWith("+")))
                    {
                        try
                        {
                            value = URLEncoder.encode(value, CHARSET_NAME);
                            url = url.replace(variable, value);
                        }
                        catch(UnsupportedEncodingException e)
                        {
                        	logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
                        }
                    }
                    else
                    {
                        url = url.replace(variable, value);
                    }
                }
            }
        }

        return url;
    }
    
    private void applyLaunchToNotificationsIfNecessary(boolean launchNotifications, Map<String, String> variables)
    {
        if (launchNotifications) {
            variables.put("s_launchNotifications", "true");
        }
    }
    
    // Launch a Web widget
    private boolean launchWebWidget(ActionResult actionResult, Target target, boolean launchNotifications,
			String searchPhrase)
    {
    	boolean didLaunch = true;
    	
        // load variables
        Map<String, String> variables = getVariables(actionResult, searchPhrase);

        // apply URL variables as necessary
        String url = applyURLVariables(target, variables);
        
        // Line breaks are removed anywhere and the ends trimmed after substitution, which covers
        // breaks in the Resource and in values inserted without encoding.
        url = url.replace("\n", "").replace("\r", "");
        url = url.trim();
        
        logger.logInfo(String.format("URL to launch: %s", url));

        // put variables to bundle
        variables.put("s_url", url);
        applyLaunchToNotificationsIfNecessary(launchNotifications, variables);


        Intent browserLaunchIntent;
        if ( usesSlideoutMenu ) {
            browserLaunchIntent = new Intent(context, DrawerBrowserActivity.class);
        } else {
            browserLaunchIntent = new Intent(context, BrowserActivity.class);
        }

        // FLAG_ACTIVITY_CLEAR_TOP brings an existing browser in the task forward and closes the
        // activities above it. Without the drawer, FLAG_ACTIVITY_SINGLE_TOP also makes that
        // instance receive the new intent instead of being recreated.
        int flags = Intent.FLAG_ACTIVITY_NO_ANIMATION;
        if (!usesSlideoutMenu) {
            flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
        }

        flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;

        browserLaunchIntent.setFlags(flags);
        browserLaunchIntent.putExtra("com.tornetia.smartcare.android.t3.action_variables", (Serializable)variables);

        // The report starts before the launch and is not awaited. The launched URL reported is the
        // action constant s_t3Url, looked up case-insensitively.
        new ActionReportTask("Action", getConstantValue(actionResult, "s_t3Url"), actionResult.getSearchGuid() ).execute(browserLaunchIntent); // fire and forget

        if ( usesSlideoutMenu ) {
            // The result of startActivityIfNeeded is not checked, so this method always returns
            // true.
            context.startActivityIfNeeded(browserLaunchIntent, 727272);
        } else {
            context.startActivityIfNeeded(browserLaunchIntent, BROWSER_RESULT_CODE);
        }

        return didLaunch;
    }
    
    // Launch a URL widget    
    private boolean launchURLWidget(ActionResult actionResult, Target target, boolean launchNotifications,
			String searchPhrase)
    {
    	boolean didLaunch = true;
    	
        // load variables
        Map<String, String> variables = getVariables(actionResult, searchPhrase);

        // apply URL variables as necessary
        String url = applyURLVariables(target, variables);
        
        url = url.replace("\n", "").replace("\r", "");
        url = url.trim();
        
        logger.logInfo(String.format("URL to launch %s", url));
        
        //
        // inspect the URL to see what kind of activity we need to select based on the url scheme
        //
    	IntentData intentData = SettingsHelper.get(context);
    	  
    	// The prefix check ignores case. With a no-telephony URL configured and telephony
    	// disabled, the call becomes a web launch. The configured string is a format pattern whose
    	// first specifier gets the text after "tel:", e.g. "5551234" from "tel:5551234".
    	if (url.toLowerCase().startsWith("tel:")) {
    		if (intentData.getNoTelephonyUrl() != null && intentData.getNoTelephonyUrl().length() > 0) {
        		SmartCareAppBase app = (SmartCareAppBase)context.getApplication();
        		
        		if (!app.isTelephonyEnabled()) {
        			String phoneNumber = url.substring("tel:".length());
        			logger.logInfo(String.format("Put up No Telephony message for: %s", phoneNumber));
        			
        			Action action = actionResult.getAction();
        			// This changes the caller's Target object in place, so its Type and Resource
        			// stay "Web" and the formatted URL afterwards.
        			target.Type = "Web";
        			target.Resource = String.format(intentData.getNoTelephonyUrl(), phoneNumber);
        			
        			return launchWebWidget(actionResult, target, launchNotifications, searchPhrase);
        		}
    		}
    	}
        
        // put variables into bundle
        variables.put("s_url", url);
        applyLaunchToNotificationsIfNecessary(launchNotifications, variables);

        // URL targets go through IntentLauncherActivity, which gets the final URL as s_url in the
        // extras.
        Intent urlLaunchIntent = new Intent(context, IntentLauncherActivity.class);
        urlLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        urlLaunchIntent.putExtra("com.tornetia.smartcare.android.t3.action_variables", (Serializable)variables);

        new ActionReportTask("Action", getConstantValue(actionResult, "s_t3Url"),
                actionResult.getSearchGuid()).execute(urlLaunchIntent);

        if ( usesSlideoutMenu ) {
            context.startActivityIfNeeded(urlLaunchIntent, 727272);
        } else {
            context.startActivityIfNeeded(urlLaunchIntent, NATIVE_LAUNCHER_RESULT_CODE);
        }
        return didLaunch;
    }
    
    // Launch a native widget
    private boolean launchNativeWidget(ActionResult actionResult, Target target, boolean launchNotifications,
			String searchPhrase)
    {
    	boolean didLaunch = true;
    	
        // Try to launch the native activity associated with this Target.
        // First look up the Class
        Class<?> nativeActivity = ClassHelper.getClassByName(target.Resource);
        if (nativeActivity != null && Activity.class.isAssignableFrom(nativeActivity))
        {
            // All user data variables in Java are Strings
            Map<String,String> variables = getVariables(actionResult, searchPhrase);
            applyLaunchToNotificationsIfNecessary(launchNotifications, variables);

            Intent nativeLaunchIntent = new Intent(context, nativeActivity);
            // An existing instance of this activity in the task is reused, and the activities
            // above it are cleared.
            nativeLaunchIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION);

            nativeLaunchIntent.putExtra("com.tornetia.smartcare.android.t3.action_variables", (Serializable)variables);

            new ActionReportTask("Action", getConstantValue(actionResult, "s_t3Url"),
                    actionResult.getSearchGuid()).execute(nativeLaunchIntent);

            if ( usesSlideoutMenu ) {
                context.startActivityIfNeeded(nativeLaunchIntent, 727272);
            } else {
                context.startActivityIfNeeded(nativeLaunchIntent, NATIVE_LAUNCHER_RESULT_CODE);
            }
        }
        else
        {
            // could not launch the requested native class, indicate non-success
            didLaunch = false;
        }
        
        return didLaunch;
    }

    /**
     * AsyncTask implementation to report an action split out into an internal class to separate from
     * the main ActionLauncher class and provide access to the private fields of ActionLauncher
     */
    class ActionReportTask extends AsyncTask<Intent, Void, Void> {
        private IntentData settings;
        private String eventID;
        private String url;
        private UUID searchGuid;

        /**
         * Creates and initializes a new ActionReportTask to report an action action
         * @param eventID - the event ID to be logged; may not be null or empty
         * @param url - the url that was launched by the action; may be null
         * @param searchGuid - the search the action came from; may be null
         */
        public ActionReportTask(String eventID, String url, UUID searchGuid) {
            // Only null and "" are rejected; a whitespace-only ID passes.
            if (eventID == null || eventID.length() == 0) {
                throw new IllegalArgumentException("eventID is null or empty");
            }
            this.eventID = eventID;
            this.url = url;
            this.searchGuid = searchGuid;
        }

        @Override
        protected Void doInBackground(Intent... params) {
            // extract settings
            settings = SettingsHelper.get(context);
            // Only the first intent is read; every caller passes exactly one.
            WidgetHelper widgetHelper = new WidgetHelper(params[0]);

            // generate metadata
            UUID clientKey = ClientKeyHelper.getOrGenerateKey(context);

            EventMetadata metadata = EventHelper.create(context, widgetHelper, eventID, url, searchGuid);

            ServiceProxy proxy = null;
            // send metrics to the server if online
            if (ConnectivityHelper.isOnline(context)) {
                try {
                    // create service proxy
                    proxy = new ServiceProxy(context,
                            settings.getContext(),
                            clientKey,
                            settings.getConnectionTimeout(),
                            settings.getSoTimeout());

                    // Serialize the EventMetadata instance to JSON.
                    JavaScriptSerializer jsSerializer = new JavaScriptSerializer();

                    // Send the event to the reporting service.
                    String reportingUrl;
                    // slice off trailing '/'
                    reportingUrl = settings.getReportingUrl().replaceAll("/+$", "");
                    proxy.webInvoke(reportingUrl + "/t3-event", "POST", jsSerializer.serialize(metadata));
                }
                catch (Exception e) {
                    if (e != null && e.getMessage() != null) {
                        Log.e("Action logging error", e.getMessage());
                    }
                } finally {
                    // The proxy is closed even when the request throws.
                    if (proxy != null) {
                        proxy.close();
                    }

                }
            }

            return null;
        }

    }

}
