/*
 * Compares the app's installed version with a published version range fetched from an update
 * endpoint. The constructor validates and keeps the context, auth context and environment
 * settings. getCurrentVersion reads the package's versionName. getPublishedVersion runs the inner
 * WebGet task, which uses those same fields to build the service proxy and the
 * environment-specific URL, then blocks until the JSON arrives and deserializes it into a
 * VersionRange.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.tornetia.smartcare.android.t3.models.Version;
import com.tornetia.smartcare.android.t3.models.VersionRange;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public final class UpdateUtility {
	private final String TAG = LoggingUtility.getTagFromObject(this);

	private final Context context;
	private final AuthContext authContext;

	String environment;
	String customerId;
	String isolationPrefix;
	String updateUrl;
	private LoggingUtility logger;

	public UpdateUtility(Context context, AuthContext authContext,
			String environment, String customerId, String isolationPrefix,
			String updateUrl) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}

		if (authContext == null) {
			throw new IllegalArgumentException("authContext is null");
		}

		if (environment == null || environment.length() == 0) {
			throw new IllegalArgumentException(
					"environment is null or empty");
		}

		if (customerId == null || customerId.length() == 0) {
			throw new IllegalArgumentException(
					"customerId is null or empty");
		}

		// Unlike the other strings, isolationPrefix may be empty, but it may not be null.
		if (isolationPrefix == null) {
			throw new IllegalArgumentException("isolationPrefix is null");
		}

		if (updateUrl == null || updateUrl.length() == 0) {
			throw new IllegalArgumentException(
					"updateUrl is null or empty");
		}

		this.context = context;
		this.authContext = authContext;
		this.environment = environment;
		this.customerId = customerId;
		this.isolationPrefix = isolationPrefix;
		this.updateUrl = updateUrl;
		this.logger = new LoggingUtility(context, TAG);
	}

	public Version getCurrentVersion( ) throws PackageManager.NameNotFoundException {
		Version version = new Version();
		
		String versionName = context.getPackageManager().getPackageInfo( context.getPackageName( ), 0 ).versionName;
	    if ( versionName != null ) {
	    	String[] versions = versionName.split("\\.");
	    	if(versions != null && versions.length == 3) {
	    		try {
	    			version.setMajor(Integer.parseInt(versions[0]));
	    		} catch (NumberFormatException ex) {
	    			version.setMajor(0);
	    		}
	    		try {
	    			version.setMinor(Integer.parseInt(versions[1]));
	    		} catch (NumberFormatException ex) {
	    			version.setMinor(0);
	    		}
	    		try {
	    			version.setBuild(Integer.parseInt(versions[2]));
	    		} catch (NumberFormatException ex) {
	    			version.setBuild(0);
	    		}
	    	}
	    }
	    return version;
	}
	
	public VersionRange getPublishedVersion() throws IOException {
		String data = null;
		
		WebGet doWebGet = new WebGet();
		
		try {
			// get() blocks the calling thread until doInBackground returns.
			data = doWebGet.execute().get();
		} catch (InterruptedException e) {
			logger.logError(String.format("Could not getPublishedVersion. Exception: %s", Log.getStackTraceString(e)));
		} catch (ExecutionException e) {
			logger.logError(String.format("Could not getPublishedVersion. Exception: %s", Log.getStackTraceString(e)));
		}

		// A null here covers interruption, task failure and a fetch that failed inside WebGet, and
		// all of them surface as one IOException.
		if(data == null) {
			throw new IOException("Unable to get published version");
		} else {
			JavaScriptSerializer serializer = new JavaScriptSerializer();
			return serializer.deserialize(VersionRange.class, data);
		}
	}
	
	private class WebGet extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String data = null;
			// A proxy is created for each call and closed in finally, whether or not the fetch
			// succeeds.
			ServiceProxy service = new ServiceProxy(context, authContext, 
					ClientKeyHelper.getOrGenerateKey(context));
			EnvironmentUtility environmentUtil = new EnvironmentUtility(context, environment, customerId, isolationPrefix);
			try {
				data = service.webGet(environmentUtil.getUrl(updateUrl));
			} catch (Exception e) {
				if(e.getMessage() != null) {
					Log.e("Optimum update error", e.getMessage()) ;
				}
			} finally {
				service.close();
			}
			return data;
		}
	}	
}
