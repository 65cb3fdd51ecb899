/*
 * Application class that starts Urban Airship push when the process starts, using production
 * credentials and the sender id from string resources. It routes opened notifications to
 * NotificationBroadcastReceiver and turns push on. Any exception during setup is logged and not
 * rethrown, so the app still starts without push. On terminate it shuts Airship down and clears
 * the cache, logging any failure before the base class runs.
 */
package com.tornetia.smartcare.android.optimum;

import android.util.Log;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.t3.SmartCareAppBase;
import com.tornetia.smartcare.android.t3.helpers.CacheHelper;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class SmartCareApp extends SmartCareAppBase {
	private final String TAG = LoggingUtility.getTagFromObject(this);
	private LoggingUtility logger = new LoggingUtility(false, TAG);
	
    public void onCreate() {
    	super.onCreate();
        // Stores the application context in the base class's field after the base onCreate has
        // run.
        mApplicationContext = getApplicationContext();
        
		try {
	    	// Create a new AirshipConfigOptions instance
	        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
	
	        // Use the production configuration
	        options.inProduction = true;
	
	        // Set the GCM sender ID
	        options.transport = "GCM";
	        options.gcmSender = getString(R.string.gcm_sender);
	
	        // Set the Urban Airship app credentials
	        options.productionAppKey = getString(R.string.ua_key);
	        options.productionAppSecret = getString(R.string.ua_secret);
	
	        // Run TakeOff
	        UAirship.takeOff(this, options);
	        // Set after takeOff, so opened notifications reach NotificationBroadcastReceiver,
	        // which starts MainActivity.
	        PushManager.shared().setIntentReceiver(NotificationBroadcastReceiver.class);
	        PushManager.enablePush();
	        
		}catch (Exception e) {			
			logger.logError(String.format(
					"Urbain Airship Initialization Error. Exception: %s", Log.getStackTraceString(e)));
		}
    }
    
    public void onTerminate() {
    	try{
    		// If land throws, clearCache is skipped, but super.onTerminate still runs because the
    		// exception is caught.
    		UAirship.land();
    		CacheHelper.clearCache(getApplicationContext());
    	}catch (Exception e) {
			logger.logError(String.format(
					"Error on Application onTerminate(). Exception: %s", Log.getStackTraceString(e)));
		}
    	super.onTerminate();    	
    }
}
