package com.tornetia.smartcare.android.t3.models;

import com.tornetia.smartcare.android.t3.helpers.AuthContext;
import com.tornetia.smartcare.android.t3.helpers.T3InitializationException;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

/**
 * Holds the URLs, timeouts, theme colors, drawable IDs and visibility flags in one Serializable
 * object. Every non-transient field must be serializable, so AuthContext must implement
 * Serializable or writing this object throws NotSerializableException.
 */
public class IntentData implements Serializable {
	/**
	 * Changing this value makes objects written with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -6378298524815097201L;
	
	// T3 URL
	private String url;
	
	// Reporting URL
	private String reportingUrl;
	
	//Notification URL
	private String notificationUrl;

	// Default Banner URL
	private String defaultBannerUrl;

	// Authentication context
	private AuthContext context;

	// The page title that will appear in the top bar
	private String title;

	private String noTelephonyUrl;
	
	private String deviceToken;
	
	// API timeout values
	private int connectionTimeout    = 30000;
	private int soTimeout            = 30000;
	private int offlineTimeout       = 10000;
	private int notificationInterval = 60000;

	// Touch map (for offline search)
	private String touchMap = "{\"ServiceItems\":[],\"Actions\":[]}";

	// Theme colors
	private int   backgroundColor       = 0xFF353535;    // Dark grey
	/**
	 * Colors are packed ARGB ints; the 0xFF high byte makes each one fully opaque.
	 */
	private int   backgroundTextColor   = 0xFF000000;    // Black
	private int   primaryTextColor      = 0xFFFFFFFF;    // White
	private int   secondaryTextColor    = 0xFFFFFFFF;    // White
	private int   separatorColor        = 0xFF000000;    // Black
	private int   separatorHeight       = 1;
	
	// Whether store timings are shown on the next line
	public boolean storetiminginnextline = false;

	// Background splash gradient colors (index0: begin gradient & index1: end gradient)
	private int[] backgroundSplashColor = { 0xFFF5F5F5 , 0xFFBDBDBD };

	// Array of MENU Row text color (index0: Primary and index1: Secondary)
	private int[] menuTextColor = { 0xFF000000, 0xFF7D7D7D };

	// Array of top-level button color (index0: begin gradient & index1: end gradient)
	private int[] primaryColor = { 0xFF9ED54C, 0xFF59A80F };

	// Array of nested-level button color (index0: begin gradient & index1: end gradient)
	private int[] secondaryColor = { 0xFFFFA927, 0xFFFC6B0A };
	
	// Array of Menu Background color
	private int[] menuColor = { 0xFFF5F5F5 ,0xFFBDBDBD};

	// Default theme text
	private String typeControlHint    = "type or speak a request";
	/**
	 * These two have no initializer here; the constructor assigns their default text.
	 */
	private String disambiguationText;
	private String notFoundText;

	// Default banner background color (header, not top bar)
	private int bannerBackgroundColor;
	private boolean centerBanner = true;
	private int bannerLeftPadding = 0;

	// Top bar specific colors
	private int topBarButtonColor;
	/**
	 * In the top bar and notification bar fields, zero means unset, and the getters then fall back
	 * to the primary colors.
	 */
	private int topBarButtonTextColor;

	// Notification bar specific colors
	private int[] notificationBarColor;
	private int notificationBarTextColor;

	// Default banner image drawable resource ID
	private int defaultBannerDrawableId;

	//Default resource ID for the drawable of the drop down menu arrow icon//
	private int defaultMenuArrowIconId;
	
	// Defining the Default Map Bubble
	private int defaultbubbledrawableId;
	/**
	 * Set to true only by the matching setter, even when the same ID is passed again, and never
	 * reset.
	 */
	private boolean bubblechanged = false;
	
	private int defaultbluearrowId;
	private boolean arrowchanged = false;
	
	// Banner rotator URL
	private URL bannerRotatorUrl;

	// Template used to display store locations
	private String locationTemplate;	
	private int defaultnameViewsize = 16;
	private int defaultaddressViewsize = 12;
		
	// Template to load when a web search returns no results
	private String widgetNotFoundTemplate;	
	
	// Name of the settings menu item
	private String settingsMenuName;  
	
	// Class name of the settings activity to launch to display the settings menu
	private String settingsClassName;

	// Default background drawable resource ID
	private int backgroundDrawableId;

	// Default button drawable resource ID
	private int buttonDrawableId;

        // Default customer support drawable resource ID
        private int customerSupportDrawableId;

	// Default drawable resource ID for top menu icon
	private int menuIconDrawableId;

	// PopUpAnimation Resource IDs
	private int[] popupAnimationIds = { 0, 0 };

	// Whether the search bar will be visible
	private boolean searchBarVisible = true;
    
	// Whether the notification bar is visible.
	private boolean notificationBarVisible = true;
	
	// Whether the speak button will show up (for T3 speech mode)
	private boolean speakButtonVisible = true;

	// Whether the Menu will have the "My History" item
    private boolean historyVisible = true;
    
    // Whether the Menu will have the "About" item
    private boolean aboutVisible = true;
    
    // Whether the Menu will have the "Logout" item
    private boolean logoutVisible = true;
    
    // Whether the Menu will have the "Get Help" item
    private boolean helpVisible = false;

	// Whether the menu will have the standard sliding open/close behavior
	private boolean menuAnimated = true;
	
	//Whether search bar will be colored or Not
	private boolean colorSearchBar = true;
	
	//Whether a default height has to be set
	private boolean defaultHeight = true;
	
	//Whether menu list dividers will be solid colored
	private boolean solidDividerColor = true;
	
	//Customize offline bar icons
	private boolean offlineBarIcon = false;
	
	//Whether to use the html title provided by the server
	private boolean browserUseHtmlTitle = false;

	// Maps API debug and release keys
	private String mapsDebugKey;
	private String mapsReleaseKey;
	
	//Is Slide out Menu in use
	private boolean useSlideOutMenu = false;
	//image ids for slide out menu
	private int slideOutOpenIcon;
	private int	slideOutCloseIcon;
	//image ids for the menu items on the slide out menu
	private HashMap<String, Integer> slideOutMenuIcons = new HashMap<String, Integer>();
	private HashMap<String, Integer> slideOutMenuIconsActive = new HashMap<String, Integer>();
	
	//Image ID for the notification bar
	private int notificationIcon;
	//Image ID for the notification bar when notifications are waiting
	private int notificationIconActive;
	
	// Whether the app uses the new security methods
	private boolean useNewSecurityMethods;

	// Constructor
	public IntentData() {
		// Field initializers run before this body, so these assignments win. A default changed
		// above must also be changed here for any field repeated below.
		setDisambiguationText("Here's what we think you'd like to do");
		notFoundText = "No matches found. You might try:";
		searchBarVisible = true;
		notificationBarVisible = true;
		speakButtonVisible = true;
		historyVisible = true;
		aboutVisible = true;
		logoutVisible = true;
		helpVisible = false;
		menuAnimated = true;
		colorSearchBar = true;
		defaultHeight = true;
		solidDividerColor = true;
		bubblechanged = false;
		arrowchanged = false;
		storetiminginnextline = false;
		offlineBarIcon = false;
		browserUseHtmlTitle = false;
		slideOutMenuIcons = new HashMap<String, Integer>();
		slideOutMenuIconsActive = new HashMap<String, Integer>();
	}

	/**
	 * Throws T3InitializationException for a null or whitespace-only URL rather than returning it.
	 */
	public String getUrl() {
		if (url == null || url.trim().length() == 0)
			throw new T3InitializationException("T3 URL was not initialized correctly.");

		return url;
	}

	/**
	 * Same rule as getUrl: a null or blank reporting URL throws instead of being returned.
	 */
	public String getReportingUrl() {
		if (reportingUrl == null || reportingUrl.trim().length() == 0)
			throw new T3InitializationException("Reporting URL was not initialized correctly.");

		return reportingUrl;
	}
	
	/**
	 * Unlike getUrl, returns null when unset and does not throw.
	 */
	public String getNotificationUrl() {
		return notificationUrl;
	}
	
	/**
	 * Gets the default banner URL.
	 */
	public String getDefaultBannerUrl() {
		return defaultBannerUrl;
	}

	/**
	 * Throws when no AuthContext was set, so callers never receive null.
	 */
	public AuthContext getContext() {
		if (context == null)
			throw new T3InitializationException("Authentication context was not initialized correctly.");

		return context;
	}

	/**
	 * A null title comes back as an empty string.
	 */
	public String getTitle() {
		return title != null ? title : "";
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public int getOfflineTimeout() {
		return offlineTimeout;
	}

	public String getOfflineTouchMap() {
		return touchMap;
	}
	
	public int getNotificationInterval() {
		return notificationInterval;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	/**
	 * Returns the stored array itself, so writing into it changes this object; the color setters
	 * replace the array instead of editing it.
	 */
	public int[] getBackgroundSplashColor() {
		return backgroundSplashColor;
	}

	public int getBackgroundTextColor() {
		return backgroundTextColor;
	}

	public int[] getPrimaryColor() {
		return primaryColor;
	}

	public int[] getSecondaryColor() {
		return secondaryColor;
	}
	
	public int[] getMenuColor() {
		return menuColor;
	}

	public int getPrimaryTextColor() {
		return primaryTextColor;
	}

	public int getSecondaryTextColor() {
		return secondaryTextColor;
	}

	public int[] getMenuTextColor() {
		return menuTextColor;
	}
	
	public int getSeparatorColor() {
		return separatorColor;
	}
	
	public int getSeparatorHeight() {
		return separatorHeight;
	}
	
	
	public String getTypeControlHint() {
		return typeControlHint;
	}

	public String getDisambiguationText() {
		return disambiguationText;
	}
	
	public String getNotFoundText() {
		return notFoundText;
	}
	
	public int getBannerBackgroundColor() {
		return bannerBackgroundColor;
	}
	
	public boolean getCenterBanner() {
		return centerBanner;
	}
	
	public int getBannerLeftPadding() {
		return bannerLeftPadding;
	}

	/**
	 * Zero counts as unset, so 0x00000000 cannot be chosen here; the fallback is the first primary
	 * gradient color.
	 */
	public int getTopBarButtonColor() {
		return topBarButtonColor != 0 ? topBarButtonColor : primaryColor[0];
	}

	public int getTopBarButtonTextColor() {
		return topBarButtonTextColor != 0 ? topBarButtonTextColor : primaryTextColor;
	}

	/**
	 * When unset, returns the primaryColor array itself, so both share one instance.
	 */
	public int[] getNotificationBarColor() {
		return notificationBarColor != null ? notificationBarColor : primaryColor;
	}

	public int getNotificationBarTextColor() {
		return notificationBarTextColor != 0 ? notificationBarTextColor : primaryTextColor;
	}

	public int getDefaultBannerDrawableId() {
		return defaultBannerDrawableId;
	}

	public int getMenuArrowIconId() {
		return defaultMenuArrowIconId;
	}
	
	public URL getBannerRotatorUrl() {
		return bannerRotatorUrl;
	}

	public String getLocationTemplate() {
		return locationTemplate;
	}
	
	//get the value of the drawable resource id for pop up bubble drawable
	public int getStoreLocationPopUpBubbleDrawable(){
		return defaultbubbledrawableId;
	}
	
	//get the id for the blue arrow for the map bubble
	public int getStoreLocationPopUpBlueArrowDrawable(){
		return defaultbluearrowId;
	}
	
	//get Store Name textview size for default drawable
	public int getStoreLocationTextviewSize(){
		return defaultnameViewsize;
	}
	
	//get the Store Address textview size for default drawable
	public int getStoreAddressTextviewSize(){
		return defaultaddressViewsize;
	}
		
	public String getWidgetNotFoundTemplate() {
		return widgetNotFoundTemplate;
	}
	
	public String getNoTelephonyUrl() {
		return noTelephonyUrl;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public String getSettingsMenuName() {
		return settingsMenuName;
	}
	
	public String getSettingsClassName() {
		return settingsClassName;
	}

	public int getBackgroundDrawableId() {
		return backgroundDrawableId;
	}

	public int getButtonDrawableId() {
		return buttonDrawableId;
	}

    public int getCustomerSupportDrawableId() {
        return customerSupportDrawableId;
    }

	public int getMenuIconDrawableId() {
		return menuIconDrawableId;
	}

	public int[] getPopupAnimationIds() {
		return popupAnimationIds;
	}
	
	public boolean isSearchBarVisible() {
		return searchBarVisible;
	}
	
	public boolean isNotificationBarVisible() {
		return notificationBarVisible;
	}

	public boolean isSpeakButtonVisible() {
		return speakButtonVisible;
	}

	public boolean isHistoryVisible() {
		return historyVisible;
	}

	public boolean isAboutVisible() {
		return aboutVisible;
	}
    
	public boolean isLogoutVisible() {
		return logoutVisible;
	}

	public boolean isHelpVisible() {
		return helpVisible;
	}

	public boolean isMenuAnimated() {
		return menuAnimated;
	}
	
	public boolean isSearchBarColored() {
		return colorSearchBar;
	}
	
	public boolean isDefaultHeightSet() {
		return defaultHeight;
	}
	
	public boolean isMenuListDividerSolid() {
		return solidDividerColor;
	}
	
	public boolean isOfflineBarCustomize(){
		return offlineBarIcon;
	}
	
	//check if map bubble resource id is changed or NOT
	public boolean isMapBubbleChanged(){
		return bubblechanged;
	}
	
	public boolean isMapArrowChanged(){
		return arrowchanged;
	}
	
	/**
	 * Writes the argument into the public field and returns it, so every call changes the stored
	 * value.
	 */
	public boolean doShowStoreTimingInNextLine(boolean storetimingnextline){
		storetiminginnextline = storetimingnextline;
		return storetiminginnextline;
	}
	public boolean getBrowserUseHtmlTitle() {
		return browserUseHtmlTitle;
	}

	/**
	 * Always returns two elements, debug then release. Null or blank keys come back as empty
	 * strings.
	 */
	public String[] getMapsKeys() {
		return new String[] { 
				mapsDebugKey != null && mapsDebugKey.trim().length() > 0 
					? mapsDebugKey : "",
				mapsReleaseKey != null && mapsReleaseKey.trim().length() > 0 
					? mapsReleaseKey : "" };
	}

	//-----------------------------------------------------------------------------------------------

	public void setUrl(String url) {
		// Drops one trailing slash: "a/b/" becomes "a/b". The check trims, but the cut uses
		// lastIndexOf on the raw string, so "a/b/ " becomes "a/b", while "a//" becomes "a/". Null
		// is stored as is, and getUrl then throws.
		this.url = url != null && url.trim().endsWith("/")
			? url.substring(0, url.lastIndexOf('/')) // Strip the trailing slash
			: url;
	}

	/**
	 * Stored unchanged; unlike setUrl, a trailing slash is kept.
	 */
	public void setReportingUrl(String url) {
		this.reportingUrl = url;
	}

	public void setNotificationUrl(String url) {
		this.notificationUrl = url;
	}
	
	public void setDefaultBannerUrl(String url) {
		this.defaultBannerUrl = url;
	}

	public void setContext(AuthContext context) {
		this.context = context;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	public void setSoTimeout(int timeout) {
		this.soTimeout = timeout;
	}

	public void setOfflineTimeout(int timeout) {
		this.offlineTimeout = timeout;
	}

	public void setOfflineTouchMap(String touchMapAsJSON) {
		// Replaces the default JSON, whose empty ServiceItems and Actions arrays match the fields
		// of TouchMap.
		this.touchMap = touchMapAsJSON;
	}
	
	public void setNotificationInterval(int interval) {
		this.notificationInterval = interval;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	/**
	 * A single color fills both gradient slots, giving a flat fill; a new array is stored on each
	 * call.
	 */
	public void setBackgroundSplashColor(int color) {
		this.backgroundSplashColor = new int[] {color, color };
	}
	
	public void setBackgroundSplashColor(int loColor, int hiColor) {
		this.backgroundSplashColor = new int[] { loColor, hiColor };
	}

	public void setBackgroundTextColor(int color) {
		this.backgroundTextColor = color;
	}

	public void setPrimaryColor(int color) {
		this.primaryColor = new int[] { color, color };
	}

	public void setPrimaryColor(int loColor, int hiColor) {
		this.primaryColor = new int[] { loColor, hiColor };
	}

	public void setSecondaryColor(int color) {
		this.secondaryColor = new int[] { color, color };
	}

	public void setSecondaryColor(int loColor, int hiColor) {
		this.secondaryColor = new int[] { loColor, hiColor };
	}
	
	public void setMenuColor(int color) {
		this.menuColor = new int[] { color, color };
	}

	public void setMenuColor(int loColor, int hiColor) {
		this.menuColor = new int[] { loColor, hiColor };
	}
	
	public void setPrimaryTextColor(int color) {
		this.primaryTextColor = color;
	}

	public void setSecondaryTextColor(int color) {
		this.secondaryTextColor = color;
	}

	public void setMenuTextColor(int color) {
		this.menuTextColor = new int[] { color,color};
	}
	
	public void setMenuTextColor(int firstColor,int secondColor){
		this.menuTextColor = new int[] {firstColor,secondColor };
	}
	
	public void setSeparatorColor(int color) {
		this.separatorColor = color;
	}
	
	public void setSeparatorHeight(int height) {
		this.separatorHeight = height;
	}
	
	public void setTypeControlHint(String hint) {
		this.typeControlHint = hint;
	}

	public void setTopBarButtonColor(int color) {
		this.topBarButtonColor = color;
	}

	public void setTopBarButtonTextColor(int color) {
		this.topBarButtonTextColor = color;
	}

	public void setNotificationBarColor(int color) {
		this.notificationBarColor = new int[] { color, color };
	}

	public void setNotificationBarColor(int firstColor, int secondColor) {
		this.notificationBarColor = new int[] { firstColor, secondColor };
	}

	public void setNotificationBarTextColor(int color) {
		this.notificationBarTextColor = color;
	}

	public void setDisambiguationText(String text) {
		disambiguationText = text;
	}
	
	public void setNotFoundText(String text) {
		notFoundText = text;
	}
	
	public void setBannerBackgroundColor(int color) {
		bannerBackgroundColor = color;
	}
	
	public void setCenterBanner(boolean value) {
		centerBanner = value;
	}
	
	public void setBannerLeftPadding(int value) {
		bannerLeftPadding = value;
	}
	
	public void setDefaultBannerDrawableId(int id) {
		defaultBannerDrawableId = id;
	}

	public void setMenuArrowIconId(int id) {
		defaultMenuArrowIconId = id;
	}
	
	public void setBannerRotatorUrl(URL url) {
		bannerRotatorUrl = url;
	}
	
	public void setLocationTemplate(String template) {
		locationTemplate = template;
	}
	
	public void setWidgetNotFoundTemplate(String template) {
		widgetNotFoundTemplate = template;
	}

	public void setNoTelephonyUrl(String url) {
		noTelephonyUrl = url;
	}

	public void setDeviceToken(String token) {
		deviceToken = token;
	}

	public void setSettingsMenuName(String settingsMenuName) {
		this.settingsMenuName = settingsMenuName;
	}
	
	public void setSettingsClassName(String settingsClassName) {
		this.settingsClassName = settingsClassName;
	}

	public void setBackgroundDrawableId(int id) {
		backgroundDrawableId = id;
	}
	
	//Setting the default bubble drawable id for store location
	public void setStoreLocationPopUpBubbleDrawable(int id){
		defaultbubbledrawableId = id;
		// From here on isMapBubbleChanged reports true.
		bubblechanged = true;
	}
	
	//Set the mapbubble blue arrow image that is fixed //
	public void setStoreLocationPopUpBlueArrowDrawable(int id){
		defaultbluearrowId = id;
		arrowchanged = true;
	}
	
	//set the store name textview size for default drawable//
	public void setStoreLocationTextviewSize(int size){
		defaultnameViewsize = size;
	}
	
	// set the store address textview size for default drawable//
	public void setStoreAddressTextviewSize(int size){
		defaultaddressViewsize = size;
	}
	
	public void setButtonDrawableId(int id) {
		buttonDrawableId = id;
	}

    public void setCustomerSupportDrawableId(int id) {
        customerSupportDrawableId = id;
    }

	public void setMenuIconDrawableId(int id) {
		menuIconDrawableId = id;
	}

	public void setPopupAnimationIds(int enterAnimationId, int exitAnimationId) {
		popupAnimationIds = new int[] { enterAnimationId, exitAnimationId };
	}

	public void setMapsKeys(String debugKey, String releaseKey) {
		this.mapsDebugKey = debugKey;
		this.mapsReleaseKey = releaseKey;
	}
	
	/**
	 * The hide and disable methods only set false; no method here turns these flags back on.
	 */
	public void hideSearchBar() {
		searchBarVisible = false;
	}

	public void hideNotificationBar() {
		notificationBarVisible = false;
	}
	
	public void hideSpeakButton() {
		speakButtonVisible = false;
	}

	public void hideHistoryMenu() {
		historyVisible = false;
	}
	
	public void hideLogoutMenu() {
	    logoutVisible = false;
	}

    public void hideAboutMenu() {
        aboutVisible = false;
    }

	public void disableMenuAnimation() {
		menuAnimated = false;
	}
	
	public void doNotColorSearchBar() {
		colorSearchBar = false;
	}
	
	public void setBrowserUseHtmlTitle(boolean value) {
		browserUseHtmlTitle = value;
	}
	
	public void setMenuListDividerSolid() {
		solidDividerColor = false;
	}
	
	public void setOfflineBarCustomize() {
		offlineBarIcon = true;
	}
	
	/**
	 * helpVisible starts false, and this is the only way to turn it on.
	 */
	public void setHelpMenuVisible() {
		helpVisible = true;
	}
	
	//Slide out menu has been requested
	public void setUseSlideoutMenu(boolean slideOutMenu){
		useSlideOutMenu = slideOutMenu;
	}
	
	//Is the user using slide out menu?
	public boolean getUseSlideoutMenu(){
		return useSlideOutMenu;
	}
	
	//set the image resource used for open
	public void setSlideoutMenuOpenIcon(int id){
		slideOutOpenIcon = id;
	}
	
	//get the image resource used for open
	public int getSlideoutMenuOpenIcon(){
		return slideOutOpenIcon;
	}
	
	//set the image resource used for closed
	public void setSlideoutMenuCloseIcon(int id){
		slideOutCloseIcon = id;
	}
	
	//get the image resource used for closed
	public int getSlideoutMenuCloseIcon(){
		return slideOutCloseIcon;
	}
	
	//add a slideout menu drawable
	public void addSlideOutMenuIcon(String action, int id, boolean active){
		// Overwrites any icon already stored for the same action in the chosen map.
		if(active)
			slideOutMenuIconsActive.put(action, id);
		else
			slideOutMenuIcons.put(action, id);
	}
	
	//add a slideout menu drawable
	public void addSlideOutMenuIcon(String action, int normal, int active){
		// Registers the normal icon, then the active one, under the same action.
		addSlideOutMenuIcon(action, normal, false);
		addSlideOutMenuIcon(action, active, true);
	}
	
	//retrieve a slideout menu drawable
	public int getSlideOutMenuIcon(String name, boolean active){
		// Unboxing a missing entry throws NullPointerException, so the name must already be in the
		// chosen map.
		if(active)
			return slideOutMenuIconsActive.get(name);
		else
			return slideOutMenuIcons.get(name);
	}
	
	//set a slideout menu drawable hashmap
	//copies the given hashmap
	public void setSlideOutMenuIcons(HashMap<String, Integer> icons, boolean active){
		// A null map makes the HashMap copy constructor throw NullPointerException. Later changes
		// to the passed map do not reach this object.
		if(active)
			slideOutMenuIconsActive	 = new HashMap<String, Integer>(icons);
		else
			slideOutMenuIcons = new HashMap<String, Integer>(icons);
	}
	
	//retrieve a slideout menu drawable hashmap
	public HashMap<String, Integer > getSlideOutMenuIcons(boolean active){
		// Returns the stored map itself, not a copy, so changes made through it are seen by
		// getSlideOutMenuIcon.
		if(active)
			return slideOutMenuIconsActive;
		else
			return slideOutMenuIcons;
	}
	
	//set the image resource used for non-active notifications
	public void setNotificationIcon(int id){
		notificationIcon = id;
	}
	
	//get the image resource used for non-active notifications
	public int getNotificationIcon(){
		return notificationIcon;
	}
	
	//set the image resource used for active notifications
	public void setActiveNotificationIcon(int id){
		notificationIconActive = id;
	}
	
	//get the image resource used for active notifications
	public int getActiveNotificationIcon(){
		return notificationIconActive;
	}

	public void setUseNewSecurityMethods(boolean useThem) {
		useNewSecurityMethods = useThem;
	}

	public boolean getUseNewSecurityMethods() {
		return useNewSecurityMethods;
	}
}
