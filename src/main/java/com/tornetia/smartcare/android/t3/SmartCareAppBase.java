/*
 * Application subclass that keeps the signed-in user token and its login time in the default
 * shared preferences, cached in fields after the first read. Before storing, the token is
 * serialized with JavaScriptSerializer and encrypted with an Encryptor keyed from the package
 * name, and loading reverses those steps. onCreate wipes the stored token and the touch-map and
 * banner preference files on every process start, so a saved token lasts only until the process is
 * recreated. Static helpers report debug and emulator state, and a GCM registration id is kept
 * under its own key in the same default file.
 */
package com.tornetia.smartcare.android.t3;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.tornetia.smartcare.android.t3.helpers.Encryptor;
import com.tornetia.smartcare.android.t3.helpers.JavaScriptSerializer;
import com.tornetia.smartcare.android.t3.models.UserToken;

public class SmartCareAppBase extends Application {

    protected final static String USER_OBJECT_KEY = "com.tornetia.smartcare.user_key";
    protected final static String USER_DATE_KEY = "com.tornetia.smartcare.user_date";

    protected final static String GCM_ID_OBJECT_KEY = "com.tornetia.smartcare.gcm_registration_id";

    /**
     * Cache of the stored token; null means either not loaded yet or nothing stored, so
     * getCurrentUser tries the read again while it stays null.
     */
    protected UserToken user;
    /**
     * Zero also means "not loaded yet", so a stored date of zero or less is never cached and every
     * call reads preferences again.
     */
    protected long lastLogin = 0;

    /**
     * Static context read by isDebug; it must be assigned before isDebug runs or that call fails
     * with a NullPointerException.
     */
    public static Context mApplicationContext;

    private String activeCellName;

    public String getActiveCellName(){
        return activeCellName;
    }

    public void setActiveCellName(String cellName){
        activeCellName = cellName;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Runs on every process start, so any token saved in an earlier run is removed before any
    	// other code can read it.
    	clearTokenAndTouchmap();
    }

    public UserToken getCurrentUser() {
    	if(user == null){
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    		String userObject = preferences.getString(USER_OBJECT_KEY, null);

    		try {
    			if(userObject != null && userObject.length() > 0){
    				// Decrypts and then deserializes; any exception, such as a key mismatch or
    				// malformed JSON, is caught below and leaves user null.
    				user = getUserToken(userObject);	
    			}
    		} catch(Exception ex){
    			user = null;
    		}
    	}
    	
    	return user;
    }
    
    public long getLastLogin() {
    	if(lastLogin == 0){
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    		long loginDate = preferences.getLong(USER_DATE_KEY, 0);

    		if(loginDate > 0){
    			lastLogin = loginDate;
    		}
    	}
    	
    	return lastLogin;
    }

	public void setUser(UserToken user) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        if (user != null)
            editor.putString(USER_OBJECT_KEY, createSerializedUserObject(user));
        else
            editor.remove(USER_OBJECT_KEY);

        // commit writes synchronously, so the preference is stored before the field changes.
        editor.commit();
        this.user = user;
	}

	public void setLastLogin(long lastLogin) {
		// Zero or negative values skip preferences entirely and only reset the field, so
		// clearToken leaves any stored date in place.
		if(lastLogin > 0){
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor editor = preferences.edit();
	
	        // The date is kept only while a user is held in the field, so setUser must run before
	        // setLastLogin; with no user the stored date is removed instead.
	        if (user != null)
	            editor.putLong(USER_DATE_KEY, lastLogin);
	        else
	            editor.remove(USER_DATE_KEY);
	
	        editor.commit();
		}
		
        this.lastLogin = lastLogin;
	}
	
    private String createSerializedUserObject(UserToken token){

        if (token == null)
            throw new IllegalArgumentException("token is null");

        JavaScriptSerializer serializer = new JavaScriptSerializer();
        // Uses the same key string as getUserToken; both must change together or stored tokens
        // become unreadable and load as null.
        Encryptor encryptor = new Encryptor(getPackageName() + ".userKey");

        String json = serializer.serialize(token);
        return encryptor.encrypt(json);
    }

    private UserToken getUserToken(String userObject){

        if (userObject == null || userObject.length() == 0)
            throw new IllegalArgumentException("userObject is null or empty");

        JavaScriptSerializer serializer = new JavaScriptSerializer();
        Class klass = UserToken.class;
        Encryptor encryptor = new Encryptor(getPackageName() + ".userKey");

        String decrypted = encryptor.decrypt(userObject);
        return (UserToken)serializer.deserialize(klass, decrypted);
    }    

    public static boolean isDebugInEmulator() {
    	return isDebug() && isEmulator();
    }
    
    public static boolean isDebug() {
    	// Reads the debuggable flag from the installed application info.
    	return (mApplicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEmulator() {
    	String product = Build.PRODUCT;
        // Matches the product name "sdk" exactly, or any name containing "_sdk" or "sdk_"; for
        // example "google_sdk" matches through "_sdk" and "sdk_x86" through "sdk_".
        return product != null && (product.equals("sdk") ||
        						    product.contains("_sdk") ||
        						    product.contains("sdk_"));
    }
    
    public boolean isTelephonyEnabled() {
       TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
       // Returns false both when the service is unavailable and when the device reports
       // PHONE_TYPE_NONE.
       return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Also wipes the banner history file through clearAds, and each step commits synchronously.
	 */
	public void clearTokenAndTouchmap() {
		clearToken();
		clearTouchmap();
		clearAds();
	}
	
	protected void clearToken(){
        setUser(null);
        setLastLogin(0);
	}

	protected void clearTouchmap(){
        // Clears every entry in the "t3touchmap" file, not one key.
        getSharedPreferences("t3touchmap", MODE_PRIVATE).edit().clear().commit();
	}

	protected void clearAds(){
        getSharedPreferences("t3previousBanner", MODE_PRIVATE).edit().clear().commit();
	}
    
    public void setGcmRegistrationId(String registrationId) {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = preferences.edit();

    	// A null id removes the key, so getGcmRegistrationId returns null afterwards.
    	if(registrationId != null){
    		editor.putString(GCM_ID_OBJECT_KEY, registrationId);	
    	}
    	else{
    		editor.remove(GCM_ID_OBJECT_KEY);
    	}

    	editor.commit();
	}

	public String getGcmRegistrationId() {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
		
		return preferences.getString(GCM_ID_OBJECT_KEY, null);
	}
}
