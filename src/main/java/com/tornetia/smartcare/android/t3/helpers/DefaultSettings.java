package com.tornetia.smartcare.android.t3.helpers;

/**
 * Default setting values, used when no overrides are defined.
 */
public final class DefaultSettings 
{
	/**
     * Private constructor to hide the implicit public one.
    */
    private DefaultSettings() {
    }
   
    /**
     * Secondary Text Color.
     */
    public static final int SECONDARY_TEXT_COLOR = 0xffffffff;
    
    /**
     * Secondary Color - gradient color (top).
     */
    public static final int SECONDARY_COLOR_HI = 0xfffc6b0a;

    /**
     * Primary Text Color.
     */
    public static final int PRIMARY_TEXT_COLOR = 0xffffffff;
    
    /**
     * Primary Color - gradient color (bottom).
     */
    public static final int PRIMARY_COLOR_LO = 0xff9ed54c;
    
    /**
     * Secondary Color - gradient color (bottom).
     */
    public static final int SECONDARY_COLOR_LO = 0xffffa927;
    
    /**
     * Primary Color - gradient color (top).
     */
    public static final int PRIMARY_COLOR_HI = 0xff59a80f;
    
    /**
     * Menu Color - gradient color (top).
    */
    public static final int MENU_COLOR_HI = 0xffbdbdbd;
    
    /**
     * Menu Color - gradient color (bottom).
    */
    public static final int MENU_COLOR_LO = 0xfff5f5f5;

    /**
     * Menu Text Color.
    */
    public static final int MENU_TEXT_COLOR = 0xff000000;

    /**
     * Secondary Menu Text Color.
    */
    public static final int MENU_TEXT_COLOR_2 = 0xff7d7d7d;
    
    /**
     * 
     * Background panel color.
     * 
     */
    public static final int BACKGROUND_PANEL_COLOR = 0xff353535;
    
    /**
     * 
     * Used for Splash Page text
     * 
     */
    public static final int BACKGROUND_TEXT_COLOR = 0xff000000;
    
    /**
     * 
     * Used for Splash Page Gradient - Background Color (top).
     * 
     */
    public static final int BACKGROUND_SPLASH_COLOR_HI = 0xffbdbdbd;
    
    /**
     * 
     * Used for Splash Page Gradient - Background Color (bottom).
     * 
     */
    public static final int BACKGROUND_SPLASH_COLOR_LO = 0xfff5f5f5;
    
    
    /**
     * 
     * Used for Separator Color (between Conversation Tiles)
     * 
     */
    public static final int SEPARATOR_COLOR = 0xff000000;
    
    /**
     * 
     * Used for Size of Address Text.
     * 
     */
    public static final int ADDRESS_VIEW_SIZE = 12;
    
    /**
     * 
     * Used for Size of Name Text.
     * 
     */
    public static final int NAME_VIEW_SIZE = 16;


    /**
     * 
     * Used for defaulting to “production”, “test”, “development”, 
     * “staging”, etc.
     * 
     */
    public static final String DEFAULT_ENVIRONMENT = "Development";

    /**
     * 
     * Default connection timeout in milliseconds. 
     * 
     */
    public static final int CONNECTION_TIMEOUT = 30000;

    /**
     * 
     * Used for setting SO Timeout for Url connection creation. 
     * 
     */
    public static final int SO_TIMEOUT = 30000;

    /**
     * 
     * Used for showing Settings Menu title 
     * 
     */      
    public static final String SETTINGS_MENU_NAME = "Preferences";

    /**
     * 
     * Test connection Url 
     * 
     */
    public static final String TEST_CONNECTION_URL = "http://t3.vendor.example/";

    /**
     * 
     * Test connection timeout in milliseconds.
     * 
     */
    public static final int TEST_CONNECTION_CNTIMEOUT = 3000;

    /**
     * 
     * Test connection so timeout in milliseconds.
     * 
     */
    public static final int TEST_CONNECTION_SOTIMEOUT = 3000;

    /**
     * 
     * Test connection save time in milliseconds.
     * 
     */
    public static final int TEST_CONNECTION_SAVE_TIME = 10000;

    /**
     * 
     * Test connection poll time in milliseconds.
     * 
     */
    public static final int TEST_CONNECTION_POLL_TIME = 30000;

    /**
     * 
     * Test DNS Resolver timeout in milliseconds.
     * 
     */
    public static final int TEST_DNS_RESOLVER_TIMEOUT = 3000;  
    
    /**
     * 
     * Offline timeout in milliseconds.
     * 
     */
    public static final int  OFFLINE_TIMEOUT = 10000;
    
    /**
     * Used for setting "Not Found Text" 
     * 
     */
    public static final String NOT_FOUND_TEXT = "No matches found. You might try:";
    
    /**
     * Used for setting "Ambiguous Found Text"
     * 
     */
    public static final String DISAMBIGUATION_TEXT = "Here's what we think you'd like to do";
    
    /**
     * Default Separator Height
     * 
     */
    public static final int SEPARATOR_HEIGHT = 1;
    
    /**
     * Used for setting type control hint value 
     * 
     */
    public static final String TYPE_CONTROL_HINT = "type or speak a request";
 
    /**
     * Used for setting notification interval 
     * 
     */
    public static final int NOTIFICATION_INTERVAL = 60000;
}
