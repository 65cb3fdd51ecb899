package com.tornetia.smartcare.android.t3;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.tornetia.smartcare.android.t3.helpers.AuthContext;
import com.tornetia.smartcare.android.t3.helpers.ClientKeyHelper;
import com.tornetia.smartcare.android.t3.helpers.EnvironmentUtility;
import com.tornetia.smartcare.android.t3.helpers.JavaScriptSerializer;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.tornetia.smartcare.android.t3.helpers.ServiceProxy;
import com.tornetia.smartcare.android.t3.models.DeviceRegistrationMetadata;
import com.tornetia.smartcare.android.t3.models.UserToken;
import com.urbanairship.push.PushManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/*
 * This class is responsible for (de)registering the device for SmartCare
 * supported notifications for this app.
 * It:
 * - Fetches the user account ID
 * - Fetches the Urban Airship device token (push ID)
 * - Makes a web service call:
 *     1. to register the device: PUT BASE_URL/device
 *                                with a payload containing the device token and user account id 
 *     2. to unregister the device: DELETE BASE_URL/device/<deviceToken>/<accountId>
 */
public class DeviceRegistrationTask extends AsyncTask<Intent, Void, Void> {
	private static final String CHARSET_NAME = "UTF-8";
	private final String TAG = LoggingUtility.getTagFromObject(this);
	private final Activity context;
	private final UUID clientKey;
	private final AuthContext authContext;
	private final EnvironmentUtility environmentUtil;
	private String notificationUrl;
	private final String environment;
	private final String customerId;
	private final boolean register;
	private final String deviceToken;
	private String applicationId;
	private String locale;
	private final String isolationPrefix;
	private LoggingUtility logger;
		
	/**
	 * Initializes the instance of the task.
	 * 
	 * @param context the application context
	 * @param register true if registering device, otherwise false.
	 * @param environment the name of the environment
	 * @param customerId the customer id
	 * @param isolationPrefix the isolation prefix
	 * @param applicationId the application id
	 * @param locale the optional locale, such as en-us, en-gb
	 * @param notificationUrl the notification service url
	 */
	public DeviceRegistrationTask(Activity context, boolean register, String environment, String customerId, String isolationPrefix, String applicationId, String locale, String notificationUrl) {
		if (context == null)
			throw new IllegalArgumentException("context is null");
		if (environment == null || environment.length() == 0)
			throw new IllegalArgumentException("environment is null or empty");
		if (customerId == null || customerId.length() == 0)
			throw new IllegalArgumentException("customerId is null or empty");
		// An empty isolationPrefix is allowed; only null is rejected. notificationUrl is not
		// checked here.
		if (isolationPrefix == null)
			throw new IllegalArgumentException("isolationPrefix is null");
		if (applicationId == null || applicationId.length() == 0)
				throw new IllegalArgumentException("applicationId is null or empty");
		this.context = context;
		this.register = register;
		this.notificationUrl = notificationUrl;
		this.environment = environment;
		this.customerId = customerId;
		this.isolationPrefix = isolationPrefix;
		this.applicationId = applicationId;
		this.locale = locale;
		logger = new LoggingUtility(context, TAG);
		this.environmentUtil = new EnvironmentUtility(context, environment, customerId, isolationPrefix);
		// The push ID is read once, here. If it is not yet assigned, doInBackground only logs an
		// error and sends nothing.
		deviceToken = PushManager.shared().getPreferences().getPushId();
		// This must stay after the field assignments above, because getAuthContext reads
		// customerId, applicationId, locale and environment.
		authContext = getAuthContext();
		clientKey = ClientKeyHelper.getOrGenerateKey(context);
	}
	
	@Override
	protected Void doInBackground(Intent... params) {
	    if (deviceToken == null || deviceToken.trim().length() == 0) {
	    	logger.logError("No device token found.");
	    } else {
	        // get user account id
	        String userId = authContext.getUserId();
	        // The user id is blank when no user token was stored at construction time. Nothing is
	        // sent in that case.
	        if (userId == null || userId.trim().length() == 0) { 
	        	// no account id found.
	        	logger.logError("No user account id found");
	        } else if (register) {
	            registerDevice(userId);
	        } else {
	        	unregisterDevice(userId);
	        }
	    }
		
		return null;
	}
	
	private void registerDevice(String userId) {
	    ServiceProxy proxy = null;
	    
	    DeviceRegistrationMetadata data = new DeviceRegistrationMetadata(deviceToken, userId);
	        
	    try {
		    proxy = new ServiceProxy(context, authContext, clientKey);
		        
			// Register with server
	        JavaScriptSerializer serializer = new JavaScriptSerializer();
	
	        String url = environmentUtil.getUrl(notificationUrl).replaceAll("/+$", "");
	        url += "/device";
	        proxy.webInvoke(url, "PUT", serializer.serialize(data));
		    logger.logInfo("Device registered");
	    } 
	    catch(Exception ex) {
	    	// Failures are logged and never rethrown, so the task completes the same way whether
	    	// or not the call succeeded.
	    	logger.logError(String.format("Could not register device. %s: %s", data.toString(), Log.getStackTraceString(ex)));
	    }
	    finally {
	    	// proxy stays null if the ServiceProxy constructor threw, so there is nothing to
	    	// close.
	    	if (proxy != null)
	    		proxy.close();
	    }
	}
	
	private void unregisterDevice(String userId) {
	    ServiceProxy proxy = null;

	    try {
	        proxy = new ServiceProxy(context, authContext, clientKey);
	        // Token and user id are form-encoded as path segments, so a space becomes "+" and "/"
	        // becomes "%2F". Example: user "a b" gives ".../device/<token>/a+b".
	        String url = String.format("%s/device/%s/%s", environmentUtil.getUrl(notificationUrl).replaceAll("/+$", ""), URLEncoder.encode(deviceToken, CHARSET_NAME), URLEncoder.encode(userId, CHARSET_NAME));
	        proxy.webDelete(url);
		    logger.logInfo("Device unregistered");
		} 
	    catch (UnsupportedEncodingException e) {
	    	logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
	    } 
	    catch (Exception ex) {
	    	logger.logError(String.format("Could not unregister device: %s", Log.getStackTraceString(ex)));
	    }
	    finally {
	    	if (proxy != null)
	    		proxy.close();
	    }
	}
	
	private AuthContext getAuthContext() {
		context.getResources();
		
		AuthContext authContext = new AuthContext(customerId, applicationId);
		
		SmartCareAppBase app = (SmartCareAppBase)context.getApplicationContext();
		UserToken user = app.getCurrentUser();
		// The user id is set only when the stored token is non-blank, and it is trimmed before
		// use.
		if (user != null && user.getValue() != null && user.getValue().trim().length() > 0)
			authContext.setUserId(user.getValue().trim());
		
		// locale is optional; when it is null the culture is left unset.
		if (locale != null) 
			authContext.setCulture(locale);
			
		if (environment != null)
			authContext.setEnvironment(environment);
		
		return authContext;
	}
}
