/*
 * Intent that launches MenuActivity, or MenuActivityClone when the three-argument constructor is
 * used, and collects the screen's configuration in an IntentData object owned by the intent. The
 * many setters check a few strings for blanks and otherwise forward their values unchanged to that
 * object. Settings are handed over through preferences rather than extras: startActivity and
 * startActivityIfNeeded first serialize the whole IntentData with ObjectSerializer into the
 * private "t3settings" preferences file, and only then start the target for a result under
 * REQUEST_CODE. All setters must therefore be called before starting, and later changes take
 * effect only after another savePreferences call.
 */
package com.tornetia.smartcare.android.t3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tornetia.smartcare.android.t3.helpers.AuthContext;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.models.IntentData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;

public class T3Intent extends Intent {

	public static final String PARENT_MENU = "com.tornetia.smartcare.android.t3.PARENT_MENU";
	public static final String RESULTS = "com.tornetia.smartcare.android.t3.RESULTS";
	/**
	 * Request code passed to startActivityForResult; the caller's onActivityResult must compare
	 * against it, and finishActivity uses it to close the launched screen.
	 */
	public final static int REQUEST_CODE = 727272;
	public final static int RESULT_MENU_HELP = 2144;
	/**
	 * Created once per intent and changed by every setter; its state at save time is what
	 * savePreferences writes.
	 */
	private final IntentData settings;
	/**
	 * The caller, used to start and finish the target and to open the settings preferences file.
	 */
	private final Activity activity;
	
	public T3Intent(Activity activity, AuthContext authContext){
		
		super(activity, MenuActivity.class);
		
		if(activity == null){
			// InvalidParameterException is unchecked because it extends IllegalArgumentException,
			// so callers need no throws clause.
			throw new InvalidParameterException("Caller activity must be provided.");
		}
		
		if(authContext == null){
			throw new InvalidParameterException("Authorization context must be provided.");
		}
		
		this.activity = activity;
		this.settings = new IntentData();
		this.settings.setContext(authContext);
	}

	public T3Intent(Activity activity, AuthContext authContext, boolean useSlideoutMenu){
		
		// Runs the same checks and setup as the two-argument constructor; only the target activity
		// class differs.
		super(activity, MenuActivityClone.class);
		
		if(activity == null){
			throw new InvalidParameterException("Caller activity must be provided.");
		}
		
		if(authContext == null){
			throw new InvalidParameterException("Authorization context must be provided.");
		}
		
		this.activity = activity;
		this.settings = new IntentData();
		this.settings.setContext(authContext);
	}

	public void startActivity(){
		// Saving must come first so that the settings file holds the current values before the
		// target starts; commit inside savePreferences is synchronous.
		savePreferences();
		activity.startActivityForResult(this, REQUEST_CODE);
	}

	public void startActivityIfNeeded(){
		savePreferences();
		// Uses the same save-then-launch order and the same request code as startActivity, so
		// results arrive the same way.
		activity.startActivityIfNeeded(this, REQUEST_CODE);
	}
	
	public void finishActivity(){
		// Closes the activity this intent started, matched by REQUEST_CODE.
		activity.finishActivity(REQUEST_CODE);
	}
	
	public void setOfflineTouchMap(String touchMapJson){

		// Rejects null and whitespace-only text; for example "  " trims to length 0 and throws.
		if(touchMapJson == null || touchMapJson.trim().length() == 0){
			throw new InvalidParameterException("TouchMap data must be provided.");
		}
		
		settings.setOfflineTouchMap(touchMapJson);
	}
	
	public void setOfflineTouchMap(InputStream touchMapJson){

		if(touchMapJson == null){
			throw new InvalidParameterException("TouchMap data stream must be provided.");
		}
		
		// The stream is read to the end and closed; an empty stream yields an empty string, which
		// is not rejected the way the String overload rejects blank text.
		settings.setOfflineTouchMap(readFileAsText(touchMapJson));
	}
	
	public void setTitle(String title){
		
		// Same null-or-blank rule as the touch map, so a title of spaces only throws.
		if(title == null || title.trim().length() == 0){
			throw new InvalidParameterException("Title must be provided.");
		}
		
		settings.setTitle(title);
	}
	
	public void setBrowserUseHtmlTitle(boolean useTitle)
	{
		settings.setBrowserUseHtmlTitle(useTitle);
	}
	
	public void setServiceUrl(String url){
		
		// Same null-or-blank check as the other URL setters; the text is not parsed or checked for
		// URL syntax here.
		if(url == null || url.trim().length() == 0){
			throw new InvalidParameterException("Url must be provided.");
		}
		
		settings.setUrl(url);
	}
	
	public void setReportingUrl(String url){
		
		if(url == null || url.trim().length() == 0){
			throw new InvalidParameterException("Url must be provided.");
		}
		
		settings.setReportingUrl(url);
	}
	
	public void setNotificationUrl(String url){
		
		if(url == null || url.trim().length() == 0){
			throw new InvalidParameterException("Url must be provided.");
		}
		
		settings.setNotificationUrl(url);
	}
	
	public void setDefaultBannerUrl(String url){

		if(url == null || url.trim().length() == 0){
			throw new InvalidParameterException("Url must be provided.");
		}
		
		settings.setDefaultBannerUrl(url);
	}
	
	/**
	 * Timeout and interval values are forwarded without range checks, so zero or negative numbers
	 * reach IntentData unchanged.
	 */
	public void setConnectionTimeout(int timeout){
		settings.setConnectionTimeout(timeout);
	}
	
	public void setSoTimeout(int timeout){
		settings.setSoTimeout(timeout);
	}
	
	public void setOfflineTimeout(int timeout){
		settings.setOfflineTimeout(timeout);
	}
	
	public void setNotificationInterval(int interval){
		settings.setNotificationInterval(interval);
	}
	
	public void setBackgroundColor(int color){
		settings.setBackgroundColor(color);
	}
	
	public void setBackgroundSplashColor(int color){
		settings.setBackgroundSplashColor(color);
	}
	
	/**
	 * Two-colour overloads pass both values to IntentData in the order given.
	 */
	public void setBackgroundSplashColor(int color1, int color2){
		settings.setBackgroundSplashColor(color1, color2);
	}
	
	public void setBackgroundTextColor(int color){
		settings.setBackgroundTextColor(color);
	}
	
	public void setPrimaryColor(int color){
		settings.setPrimaryColor(color);
	}
	
	public void setPrimaryColor(int color1, int color2){
		settings.setPrimaryColor(color1, color2);
	}
	
	public void setSecondaryColor(int color){
		settings.setSecondaryColor(color);
	}
	
	public void setSecondaryColor(int color1, int color2){
		settings.setSecondaryColor(color1, color2);
	}
	
	public void setMenuColor(int color){
		settings.setMenuColor(color);
	}
	
	public void setMenuColor(int color1, int color2){
		settings.setMenuColor(color1, color2);
	}
	
	public void setPrimaryTextColor(int color){
		settings.setPrimaryTextColor(color);
	}
	
	public void setSecondaryTextColor(int color){
		settings.setSecondaryTextColor(color);
	}
	
	public void setMenuTextColor(int color){
		settings.setMenuTextColor(color);
	}	
	
	public void setMenuTextColor(int color1, int color2){
		settings.setMenuTextColor(color1, color2);
	}
	
	public void setSeparatorColor(int color){
		settings.setSeparatorColor(color);
	}
	
	public void setSeparatorHeight(int height){
		settings.setSeparatorHeight(height);
	}

	public void setTypeControlHint(String hint){
		settings.setTypeControlHint(hint);
	}
	
	/**
	 * Resource ids like this one are stored as plain ints and are not checked against the app's
	 * resources here.
	 */
	public void setMenuArrowIconId(int id){
		settings.setMenuArrowIconId(id);
	}
	
	/**
	 * Parameterless switches like this one only turn a feature on, and this class offers no call
	 * to turn it off again.
	 */
	public void setHelpMenuVisible(){
		settings.setHelpMenuVisible();
	}
	
	public void setMenuListDividerSolid(){
		settings.setMenuListDividerSolid();
	}
	
	public void setOfflineBarCustomize(){
		settings.setOfflineBarCustomize();
	}
	
	public void setTopBarButtonColor(int color){
		settings.setTopBarButtonColor(color);
	}
	
	public void setTopBarButtonTextColor(int color){
		settings.setTopBarButtonTextColor(color);
	}
	
	public void setNotificationBarColor(int color){
		settings.setNotificationBarColor(color);
	}
	
	public void setNotificationBarColor(int color1, int color2){
		settings.setNotificationBarColor(color1, color2);
	}
	
	public void setNotificationBarTextColor(int color){
		settings.setNotificationBarTextColor(color);
	}
	
	public void setDisambiguationText(String text){
		settings.setDisambiguationText(text);
	}
	
	public void setBannerBackgroundColor(int color){
		settings.setBannerBackgroundColor(color);
	}
	
	public void setCenterBanner(boolean value){
		settings.setCenterBanner(value);
	}
	
	public void setBannerLeftPadding(int px){
		settings.setBannerLeftPadding(px);
	}
	
	public void setDefaultBannerDrawableId(int id){
		settings.setDefaultBannerDrawableId(id);
	}
	
	/**
	 * Takes a java.net.URL, so unlike the String URL setters no blank check is done here.
	 */
	public void setBannerRotatorUrl(URL url){
		settings.setBannerRotatorUrl(url);
	}
	
	public void setLocationTemplate(String template){
		settings.setLocationTemplate(template);
	}
	
	public void setWidgetNotFoundTemplate(String template){
		settings.setWidgetNotFoundTemplate(template);
	}
	
	public void setNoTelephonyUrl(String url){
		settings.setNoTelephonyUrl(url);
	}
	
	public void setDeviceToken(String token){
		settings.setDeviceToken(token);
	}
	
	public void setNotFoundText(String text){
		settings.setNotFoundText(text);
	}
	
	public void setSettingsMenuName(String settingsMenuName) {
		settings.setSettingsMenuName(settingsMenuName);
	}

	public void setSettingsClassName(String settingsClassName) {
		settings.setSettingsClassName(settingsClassName);
	}
	
	public void setBackgroundDrawableId(int id){
		settings.setBackgroundDrawableId(id);
	}
	
	public void setButtonDrawableId(int id){
		settings.setButtonDrawableId(id);
	}
	
	public void setCustomerSupportDrawableId(int id){
		settings.setCustomerSupportDrawableId(id);
	}
	
	public void setMenuIconDrawableId(int id){
		settings.setMenuIconDrawableId(id);
	}
	
	public void setPopupAnimationIds(int in, int out){
		settings.setPopupAnimationIds(in, out);
	}
	
	/**
	 * The debug key and the release key are passed together, in that order.
	 */
	public void setMapsKeys(String debug, String release){
		settings.setMapsKeys(debug, release);
	}
	
	/**
	 * Each hide call is one-way; this class has no matching show method.
	 */
	public void hideSearchBar() {
		settings.hideSearchBar();
	}

	public void hideNotificationBar() {
		settings.hideNotificationBar();
	}

	public void hideSpeakButton() {
		settings.hideSpeakButton();
	}

	public void hideHistoryMenu() {
		settings.hideHistoryMenu();
	}

	public void hideAboutMenu() {
		settings.hideAboutMenu();
	}

	public void hideLogoutMenu() {
		settings.hideLogoutMenu();
	}
	
	public void disableMenuAnimation() {
		settings.disableMenuAnimation();
	}
	
	public void doNotColorSearchBar() {
		settings.doNotColorSearchBar();
	}
	
	public void setStoreLocationPopUpBubbleDrawable(int resourcedrawableBubble){
		settings.setStoreLocationPopUpBubbleDrawable(resourcedrawableBubble);
	}
	
	public void setStoreLocationPopUpBlueArrowDrawable(int resourcedrawableBlueArrow){
		settings.setStoreLocationPopUpBlueArrowDrawable(resourcedrawableBlueArrow);
	}
	
	public void setStoreLocationTextviewSize(int storelocationtextviewsize){
		settings.setStoreLocationTextviewSize(storelocationtextviewsize);
	}
	
	public void setStoreAddressTextviewSize(int storeAddresstextviewsize){
		settings.setStoreAddressTextviewSize(storeAddresstextviewsize);
	}
	
	public void doShowStoreTimingInNextLine(boolean storetimingnextline){
		settings.doShowStoreTimingInNextLine(storetimingnextline);
	}

	/**
	 * Stores the serialized settings under the key "t3settings" in the private file of the same
	 * name, replacing any earlier value. Any exception, including a serialization failure, is
	 * swallowed: the previous value stays in place and the launch still goes ahead.
	 */
	public void savePreferences(){
		SharedPreferences prefs = activity.getSharedPreferences("t3settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			editor.putString("t3settings", ObjectSerializer.serialize(settings));
			editor.commit();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Returns null for a null stream; otherwise it joins lines without separators, so
	 * "{\n\"a\":1\n}" becomes "{\"a\":1}".
	 */
	private static String readFileAsText(InputStream touchMapJson) {
	    
		if(touchMapJson == null){
			return null;
		}

		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(touchMapJson));

		StringBuilder total = new StringBuilder();
		String line;
		try {
			// An IOException part way through ends the loop, and the text read up to that point is
			// returned.
			while ((line = reader.readLine()) != null) {
				total.append(line);
			}    
		} catch (IOException e) {
		} finally{
			// Closes both the reader and the caller's stream, so the stream cannot be reused after
			// setOfflineTouchMap.
			try {
				reader.close();
				touchMapJson.close();
			} catch (IOException ex) {
			}
		}

	    return total.toString();
	}

	/**
	 * The slide-out menu getters read back from the same IntentData, so they return values set
	 * earlier on this intent.
	 */
	public void setUseSlideoutMenu(boolean useIt) {
		settings.setUseSlideoutMenu(useIt);
	}
	public boolean getUseSlideoutMentu() {
		return settings.getUseSlideoutMenu();
	}
	public void setSlideoutMenuOpenIcon(int resource) {
		settings.setSlideoutMenuOpenIcon(resource);
	}
	public int getSlideoutMenuOpenIcon() {
		return settings.getSlideoutMenuOpenIcon();
	}
	public void setSlideoutMenuCloseIcon(int resource) {
		settings.setSlideoutMenuCloseIcon(resource);
	}
	public int getSlideoutMenuCloseIcon() {
		return settings.getSlideoutMenuCloseIcon();
	}
	/**
	 * This overload passes the boolean through in place of an inactive resource id.
	 */
	public void addSlideOutMenuIcon(String menuItem, int activeResource, boolean callAddForInactiveResource) {
		settings.addSlideOutMenuIcon(menuItem, activeResource, callAddForInactiveResource);
	}
	public void addSlideOutMenuIcon(String menuItem, int activeResource, int inactiveResource) {
		settings.addSlideOutMenuIcon(menuItem, activeResource, inactiveResource);
	}
	public int getSlideOutMenuIcon(String menuItem, boolean forActiveResource) {
		return settings.getSlideOutMenuIcon(menuItem, forActiveResource);
	}
	public void setSlideOutMenuIcons(HashMap<String, Integer> list, boolean forActiveResource) {
		settings.setSlideOutMenuIcons(list, forActiveResource);
	}
	public HashMap<String, Integer> getSlideOutMenuIcons(boolean forActiveResource) {
		return settings.getSlideOutMenuIcons(forActiveResource);
	}
	public void setNotificationIcon(int resource) {
		settings.setNotificationIcon(resource);
	}
	public int getNotificationIcon() {
		return settings.getNotificationIcon();
	}
	public void setActiveNotificationIcon(int resource) {
		settings.setActiveNotificationIcon(resource);
	}
	public int getActiveNotificationIcon() {
		return settings.getActiveNotificationIcon();
	}
	/**
	 * Forwarded like the other flags and saved with the rest of the settings by savePreferences.
	 */
	public void setUseNewSecurityMethods(boolean value)
	{
		settings.setUseNewSecurityMethods(value);
	}
	public boolean getUseNewSecurityMethods() {
		return settings.getUseNewSecurityMethods();
	}
}
