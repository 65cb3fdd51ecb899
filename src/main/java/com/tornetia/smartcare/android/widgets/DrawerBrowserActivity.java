package com.tornetia.smartcare.android.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.smartcare.android.drawerwidgets.BaseActivity;
import com.tornetia.smartcare.android.progressindicator.AVLoadingIndicatorView;
import com.tornetia.smartcare.android.t3.SmartCareAppBase;
import com.tornetia.smartcare.android.t3.helpers.ConnectionToast;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.T3ActionParser;
import com.tornetia.smartcare.android.t3.helpers.T3WebCommandParser;
import com.tornetia.smartcare.android.t3.helpers.TimeHelper;
import com.tornetia.smartcare.android.t3.helpers.Utilities;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.IntentData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;

/**
 * JavaScript is switched on in onCreate so page scripts and the t3 bridge can run, which is the
 * lint warning suppressed here. Subclasses override usesDrawer to drop the drawer and change how
 * Back ends.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DrawerBrowserActivity extends BaseActivity {

	/**
	 * Created by drawContent, so it is null until onCreate has called it; progressOn and
	 * turnProgressOff check for null for that reason.
	 */
	private WebView browser;
	/**
	 * When true, Back never walks the web history and falls through to the drawer menu or to
	 * finish, as decided in onKeyDown.
	 */
	private boolean disallowBackButton;
	/**
	 * When true, onCreate and onConfigurationChanged both request portrait orientation.
	 */
	private boolean disallowRotation;
	/**
	 * Seed for the IdGenerator in the constructor, which draws CANCEL_ID and then PROGRESS_ID from
	 * it in that order.
	 */
	private static final int ACTIVITY_ID_SEED = 8000001;
	private static final int NOTIFICATION_REQUEST_CODE = 3702;
    /**
     * Charset for decoding title text and download file names and for URLEncoder in encodeURIPart.
     */
    private static final String CHARSET_NAME = "UTF-8";
	/**
	 * Settings activity taken from the launching intent; only when it is set does
	 * onCreateOptionsMenu add a Settings item that starts it.
	 */
	private Class<?> settingsClass;
    /**
     * Set by the bridge's setTitle; onPageFinished then leaves the script's title in place and
     * clears the flag, so the html title is used again from the next page on.
     */
    private boolean mTitleSetByJavascript = false;
	
	private final String TAG = LoggingUtility.getTagFromObject(this);
    private LoggingUtility logger = new LoggingUtility(this, TAG);
	
	// Widget parameters passed in with the launching intent
	private WidgetHelper helper;
	
	/**
	 * Holds the delayed hide scheduled by progressOff; both progress methods cancel it first so an
	 * older hide cannot undo a newer show.
	 */
	private Timer timer;
	/**
	 * Created with the activity on the UI thread, so runnables the Timer thread posts here run on
	 * the UI thread, where views may be changed.
	 */
	private Handler mTimerHandler = new Handler();
	/**
	 * Milliseconds progressOff waits before showing the browser again; a page start inside that
	 * window cancels the hide, so quick redirects keep the panel up instead of flickering.
	 */
	private static final long WAIT_TIMER = 750;

	/**
	 * Full-screen panel holding the progress indicator and wait message, shown in place of the
	 * browser while a page loads.
	 */
	private LinearLayout waitLayout;
	
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the application cache limit passed to WebSettings.
     */
    private static final int MAX_CACHE_SIZE = 1024 * 1024 * 5; // 5mb
    
    // Used to convert dips to pixels based on device density
    private PixelConverter converter;

    // Application settings
    private IntentData settings;

	/**
	 * Runs before onCreate, so the final id fields are set before drawContent tags the indicator
	 * with PROGRESS_ID and the progress methods look it up.
	 */
	public DrawerBrowserActivity() {
		// The first generated id is reserved for the cancel control, the second one is the progress indicator
		IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);
		CANCEL_ID = generator.getId();
		PROGRESS_ID = generator.getId();
	}
	
	/**
	 * The steps in here depend on their order: parameters are read before the layout needs them,
	 * the layout creates the WebView before it is configured, and the clients are attached before
	 * the first url is loaded so its callbacks reach them.
	 */
	@Override
	protected void onCreate(Bundle icicle)
	{        
		super.onCreate(icicle);
        
		// Remote debugging of the WebView's content is enabled only on KitKat or later, and only
		// for builds flagged debuggable; other builds leave it off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    ApplicationInfo appInfo = getApplicationInfo();
		    if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		        WebView.setWebContentsDebuggingEnabled(true);
		    }
		}

                // Set the PixelConverter, converts dips to pixels based on device density
		converter = new PixelConverter(this);

        // Load the application settings
        settings = SettingsHelper.get(this);
		
		// Read the widget parameters from the launching intent
		helper = new WidgetHelper(getIntent());

		// Determine if there should be support for back button or screen rotation
		String disableBackButton = helper.getVariableOrConstant("backButton");
		String allowRotation = helper.getVariableOrConstant("allowRotation");
		// Only a value of "false", ignoring case and surrounding spaces, turns a feature off; a
		// missing value, or one such as "no", leaves it on. For example " FALSE " disables
		// rotation, while "0" does not.
		disallowBackButton = disableBackButton != null && disableBackButton.trim().equalsIgnoreCase("false");
		disallowRotation = allowRotation != null && allowRotation.trim().equalsIgnoreCase("false");
		if (disallowRotation) {
			// Lock to portrait mode only
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
        // The base activity wraps this content in its own layout, which supplies menuButton and
        // the title view used later; drawContent must run here because it creates browser, which
        // the settings below use.
        setContentView(super.drawSuperLayout(drawContent()));
        // Without a drawer there is nothing for the menu button to open, so it is hidden.
        if (!usesDrawer()) {
            menuButton.setVisibility(View.GONE);
        }

        WebSettings browserSettings = browser.getSettings();

        browserSettings.setRenderPriority(RenderPriority.HIGH);
        browserSettings.setSupportZoom(false);
        // Needed for page scripts and for the t3 interface added further down.
        browserSettings.setJavaScriptEnabled(true);
        browser.getSettings().setPluginState(PluginState.ON);
        browserSettings.setSupportMultipleWindows(false);
        browserSettings.setAppCacheEnabled(true);
        browserSettings.setAppCachePath("");
        browserSettings.setAppCacheMaxSize(MAX_CACHE_SIZE);

        // Set specified custom android user agent string (if requested)
        String userAgentString = helper.getVariableOrConstant("userAgent-Android");
        // A blank or all-space value leaves the WebView's default user agent in place.
        if (userAgentString != null && userAgentString.trim().length() > 0) {
            browserSettings.setUserAgentString(userAgentString);
        }

        browser.setWebChromeClient(new WebChromeClient() {
            // The alert is confirmed at once, so the page script carries on without waiting for
            // the dialog; the dialog has no buttons and is closed with Back because it is
            // cancelable.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Show javascript alerts as native dialogs
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setCancelable(true)
                        .show();
                result.confirm();
                // Returning true tells the WebView the alert was handled, so it shows no dialog of
                // its own.
                return true;
            }
        });

        // Every navigation passes through shouldOverrideUrlLoading, which either handles a special
        // scheme natively or loads the url into this same WebView.
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null url skips all special handling and goes straight to the load at the end.
                if (url != null) {
                    String trimmedUrl = url.trim();
                    String lowerUrl = trimmedUrl.toLowerCase(Locale.ENGLISH);
                    // The length test requires text after the prefix: "about:title:My%20Page" sets
                    // the header to "My Page", while a bare "about:title:" matches no branch and
                    // ends up loaded like any url.
                    if (trimmedUrl.length() > "about:title:".length() && lowerUrl.startsWith("about:title:")) {
                        // There is something besides about:title:, so use it as the title
                        String titleText = null;
                        try {
                            // If decoding fails, titleText stays null and setText(null) clears the
                            // header.
                            titleText = URLDecoder.decode(trimmedUrl.substring("about:title:".length()), CHARSET_NAME);
                        } catch (UnsupportedEncodingException e) {
                            logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
                        }

                        // title is the header text view from the base activity layout.
                        if (title != null) {
                            title.setText(titleText);
                        }

                        // We've done the needed action for about:title:; we need no further action
                        return true;
                    } else if (lowerUrl.equals("about:close")) {
                        // Respond to the desire to close the widget
                        completeActivity();
                        return true;
                    } else {
                        // Handle the remaining special url schemes
                        SmartCareAppBase application = (SmartCareAppBase)getApplicationContext();

                        // Prefixes are matched on the lower-cased url, but the dial intent below
                        // uses trimmedUrl and keeps the original case.
                        if (lowerUrl.startsWith("tel:")) {
                            // The no-telephony page applies only when such a url is configured and
                            // the application reports telephony off; otherwise the number goes to
                            // the dialer.
                            if (settings.getNoTelephonyUrl() != null && settings.getNoTelephonyUrl().length() > 0 && !application.isTelephonyEnabled()) {
                                // If we find a "No Telephony" url from build configuration
                                // And this device does not have telephony/is turned off, we'll show the "No Telephony" version of the widget
                                String phoneNumber = lowerUrl.substring("tel:".length());
                                logger.logInfo(String.format("Put up No Telephony message for: %s", phoneNumber));
                                // The configured url is a format pattern whose first %s gets the
                                // number; a pattern ending in "?n=%s" with "tel:123" loads that
                                // pattern with "123".
                                browser.loadUrl(String.format(settings.getNoTelephonyUrl(), phoneNumber));
                                return true;
                            } else {
                                // allow the system to handle the Dial intent
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(trimmedUrl));
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call.
                                startActivity(intent);
                                return true;
                            }
                        } else if (lowerUrl.startsWith("t3://")) {
                            try {
                                URI uri = new URI(trimmedUrl);
                                launchUri(uri);
                                return true;
                            }
                            catch (Exception e) {
                                Log.e("T3 URL launch error", e.toString());
                                return true;
                            }
                        } else if (lowerUrl.contains("optimum.net")) {
                            // Open optimum.net links outside of the widget
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // Urls containing that domain anywhere, including in a query string,
                            // open in an outside app through ACTION_VIEW using the untrimmed url.
                            startActivity(i);
                            return true;
                        }
                     }
                }

                // Allow browser to load the site
                view.loadUrl(url);
                // The url was already loaded here, so true stops the WebView from loading it a
                // second time.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The panel goes away through progressOff's delayed path, so the error content or
                // toast appears after the usual wait.
                progressOff();
                logger.logError(String.format("onReceivedError occurred. errorCode=%d, description=%s, failingUrl=%s",
                        errorCode, description, failingUrl));

                // If the template is defined in the settings, we should show it on any error.
                if (settings.getWidgetNotFoundTemplate() != null) {
                    // Any template that is not null, even an empty one, replaces the page; the
                    // toast appears only when no template is configured.
                    browser.loadDataWithBaseURL(null, settings.getWidgetNotFoundTemplate(), "text/html", "utf-8", null);
                } else {
                    Toast.makeText(DrawerBrowserActivity.this, "There was a connectivity problem: " + description, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Keep the progress indicator up while a PDF loads, unless paging through it
                if(!url.contains("PDF") || url.contains("Page")) {
                    // Urls containing "PDF", with that exact case, keep the panel up unless they
                    // also contain "Page": ".../GetPDF?id=1" stays covered, while
                    // ".../PDFPage?n=2" is shown.
                    progressOff();
                }

                // Some pages update the title after the initial load, so the
                // html title is read from the document when possible.
                String titleText = view.getTitle();
                logger.logInfo(String.format("Title from view.getTitle()=%s", titleText));
                // On KitKat and later the title is read from the document by a script; older
                // versions fall back to view.getTitle. Both paths do nothing when
                // browserUseHtmlTitle is off or the bridge set the title, and the flag is cleared
                // once both paths are done.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && settings.getBrowserUseHtmlTitle() && !mTitleSetByJavascript){
                    // The script returns the text of the only title element, or an empty string
                    // when there are none or several.
                    String REQUEST_TITLE = "(function() { var titles = document.getElementsByTagName(\"title\");" +
                            "if (titles == null || titles.length != 1) return \"\";" +
                            "return titles[0].textContent; })();";
                    // evaluateJavascript delivers its result later as a JSON value, so a string
                    // result arrives wrapped in double quotes.
                    browser.evaluateJavascript(REQUEST_TITLE, new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String s) {
                            // Removing every double quote unwraps the JSON string, so "\"Home\""
                            // becomes "Home"; quotes inside the title are dropped as well, and
                            // JSON escapes stay as written.
                            String htmlTitleString = s.replace("\"", "");
                            logger.logInfo(String.format("Title from javascript=%s", htmlTitleString));

                            // Check the same conditions as below
                            if(settings.getBrowserUseHtmlTitle() && htmlTitleString != null && htmlTitleString.length() > 0 && !mTitleSetByJavascript) {
                                // By the time this callback runs, onPageFinished has already
                                // cleared mTitleSetByJavascript, so the flag check just before
                                // only catches a setTitle call made in between.
                                title.setText(htmlTitleString);
                            }
                        }
                    });
                } else if (settings.getBrowserUseHtmlTitle() && titleText != null && titleText.length() > 0 && !mTitleSetByJavascript) {
                    // Allow the html to set the title
                    title.setText(titleText);
                }

                // Reset so the next page may take its title from the html again
                mTitleSetByJavascript = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start covers the browser and cancels any hide still pending from the
                // previous page's finish.
                progressOn();
            }
        });

        browser.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView webView, Picture picture) {
            }
        });
        // Start download on separate thread
        browser.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String useragent, String contentDisposition, String mimetype, long contentlength) {
                Log.i(TAG, String.format("Starting Download: Url=%s, useragent=%s, mimetype=%s, contentlength=%d", url, useragent, mimetype, contentlength));
                // The WebView hands responses it cannot display to this listener; doDownload
                // copies them in an AsyncTask so the network work stays off the UI thread.
                doDownload(url, mimetype);
            }
        });

        // Native web app access
        // "t3" indicates that all methods in the TitleManagerScript interface are exposed under window.t3
        browser.addJavascriptInterface(new TitleManagerScript(), "t3");

        // Set the settings class
		loadSettings();

        // Load the url to the screen
        loadUrl();

		// Call has to come at the end of the onCreate method
        if (usesDrawer()) {
            // Runs only when the drawer is used, so BrowserActivity-style subclasses never set one
            // up.
            super.onCreateDrawer(icicle);
        }
	}

	/**
	 * False in BrowserActivity: the header bar without the slide-out drawer, and Back at the
	 * first page finishes.
	 */
	protected boolean usesDrawer() {
		return true;
	}

    /**
     * Builds a vertical stack of connection bar, one-pixel separator, wait panel and WebView; the
     * panel and the browser each fill the remaining space, and the progress methods set one of
     * them GONE so only the other is laid out.
     */
    private View drawContent() {
        LinearLayout linLayContent = new LinearLayout(this);
        // Main layout is vertical only
        linLayContent.setOrientation(LinearLayout.VERTICAL);
        // The stack fills the area the base layout gives it.
        linLayContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // ConnectionToast
        connectionBox = new ConnectionToast(this);

        linLayContent.addView(connectionBox);

        // The separator is one raw pixel, not converted from dips, so it stays one pixel thin at
        // every density.
        View vSeparatorLine = new View(this);
        vSeparatorLine.setBackgroundColor(settings.getSeparatorColor());
        // One px in height
        int height_px = 1;
        vSeparatorLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  height_px));
        linLayContent.addView(vSeparatorLine);

        waitLayout = new LinearLayout(this);
        waitLayout.setOrientation(LinearLayout.VERTICAL);
        waitLayout.setGravity(Gravity.CENTER);
        // Top-to-bottom gradient between the first two splash colors, so the configured splash
        // colors must hold at least two entries.
        waitLayout.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { settings.getBackgroundSplashColor()[0], settings.getBackgroundSplashColor()[1] }));
        waitLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This listener and the long-click and touch listeners below consume input on the panel,
        // so taps made during loading do not reach anything underneath.
        waitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing. This is just to consume clicks over the background
            }
        });
        waitLayout.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View view) {
                return true;
            };
        });

        // Returning true consumes every touch event, including scrolls and flings.
        waitLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Keeps focus on the panel while it is shown, so key input does not move to the hidden
        // browser.
        waitLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Posted so the request runs after the current focus change has finished, not
                    // inside its callback.
                    linLayContent.post(new Runnable() {
                        public void run() {
                            waitLayout.requestFocus();
                        }
                    });
                }
            }
        });

        // Progress Indicator
        AVLoadingIndicatorView progress = Utilities.getAVLoadingIndicatorView(this, settings.getPrimaryTextColor());
        // The id lets progressOn and turnProgressOff find the indicator through
        // waitLayout.findViewById.
        progress.setId(PROGRESS_ID);

        // The indicator is 75 units tall with a 25-unit bottom margin, both converted through
        // PixelConverter.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, converter.toUnscaled(75));
        params.bottomMargin = converter.toUnscaled(25);
        waitLayout.addView(progress, params);

        // Message Box
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setTextColor(settings.getPrimaryTextColor());
        // setTextSize with a bare number uses scaled pixels, so the text follows the user's font
        // size.
        message.setTextSize(14);
        // No extra spacing is added; each line is 1.2 times its normal height.
        message.setLineSpacing(0, 1.2f);
        message.setPadding(converter.toUnscaled(25), 0, converter.toUnscaled(25), 0);
        // Use the configured wait message if there is one
        String messageString = helper.getVariableOrConstant("waitMessage");
        // A blank or all-space wait message falls back to the default text.
        if (messageString != null && messageString.trim().length() > 0) {
            message.setText(messageString.trim());
        } else {
            // The default value to show that we're loading
            message.setText("Loading...");
        }

        params  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The panel starts invisible; the first page start calls progressOn, which shows it.
        waitLayout.setVisibility(View.INVISIBLE);
        waitLayout.addView(message, params);

        linLayContent.addView((waitLayout));

        browser = new WebView(this);
        // Scrollbars are drawn over the page content without taking up padding.
        browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        browser.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The browser comes last, below the panel in the stack.
        linLayContent.addView(browser);
        return linLayContent;
    }

    /**
     * Downloads one url to a folder on external storage and then asks the system to open the saved
     * file with an app for its MIME type. Its parameters are url then MIME type; errors are logged
     * and never shown to the user, and the url is returned for onPostExecute to log.
     */
    protected class DownloadFile extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... requests) {
            // The array order is fixed by doDownload: index 0 is the url, index 1 the MIME type.
            String url = requests[0];
            String mimeType = requests[1];

            FileOutputStream fOut = null;
            InputStream input = null;
            HttpURLConnection connection = null;
            // Both slashes are included so that appending to the storage root gives root +
            // "/temp_view/".
            String dirCache = "/temp_view/";
            try {
                URL fileUrl = new URL(url);
                // Create the target file locally
                String fileName = "";
                // getFile returns path and query, so "/docs/My%20Report.PDF?v=1" gives
                // "My%20Report.PDF?v=1", which decodes, trims and lower-cases to "my
                // report.pdf?v=1" and becomes "my_report.pdf_v_1" once characters outside letters,
                // digits, "_" and "." are replaced.
                String[] tokens = fileUrl.getFile().split("/");
                // split drops trailing empty strings, so "/docs/" still yields "docs"; only an
                // empty or root path reaches the fallback, which names the file "file." plus
                // whatever extension getFileExtensionFromUrl finds, possibly none.
                if(tokens != null && tokens.length> 0 && tokens[tokens.length-1].trim().length()>0){
                    // use provided file name (if one is available)
                    fileName = URLDecoder.decode(tokens[tokens.length-1], CHARSET_NAME).trim().toLowerCase().replaceAll("[^A-Za-z0-9_.]","_");
                }
                else{
                    // generate a reasonable file name.
                    fileName = "file." + MimeTypeMap.getFileExtensionFromUrl(url);
                }

                // Start the download
                connection = (HttpURLConnection)fileUrl.openConnection();
                // Sends the WebView's cookies for this url, so a download behind a login uses the
                // same session as the page.
                CookieManager cm = CookieManager.getInstance();
                String cookie = cm.getCookie(url);
                if(cookie != null){
                    connection.setRequestProperty("Cookie", cookie);
                }
                connection.setRequestMethod("GET");
                // A plain GET with no request body.
                connection.setDoOutput(false);
                connection.connect();

                // All downloads share this one folder, so a later file with the same name replaces
                // an earlier one.
                String dirFile = Environment.getExternalStorageDirectory() + dirCache;
                File file = new File(dirFile);
                // The result of mkdirs is not checked; if the folder cannot be made, opening the
                // file below throws and the catch logs it.
                file.mkdirs();

                // if mime type is pdf and the file name does not end with pdf, append extension
                if(mimeType.endsWith("/pdf") && !fileName.endsWith(".pdf")){
                    // Any type ending in "/pdf", such as "application/pdf", makes sure the name
                    // ends in ".pdf": "my_report.pdf_v_1" becomes "my_report.pdf_v_1.pdf".
                    fileName = fileName+".pdf";
                }

                File theFile = new File(file, fileName);
                // FileOutputStream truncates an existing file of the same name.
                fOut = new FileOutputStream(theFile);

                // Read the bytes from the stream
                input = connection.getInputStream();
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    fOut.write(data, 0, count);
                }

                // Download complete. Open the file with an application for its type
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The viewer app receives the saved file's uri together with the server's MIME
                // type.
                intent.setDataAndType(Uri.fromFile(theFile), mimeType);
                // If no installed app handles the type, ActivityNotFoundException leads to the
                // dialog below.
                try{
                    startActivity(intent);
                }catch(ActivityNotFoundException anf){
                    // The user does not have a reader installed. We should show a message in that case
                    // (on the UI thread: a dialog cannot be made on this background thread)
                    runOnUiThread(new Runnable() { public void run() {
                    // Built inside runOnUiThread because this code runs on the task's background
                    // thread.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DrawerBrowserActivity.this);
                    alertDialogBuilder.setMessage(String.format("Your phone does not have an application to open the downloaded file. The file is type %s.", mimeType));
                    // show an alert icon in title bar
                    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                    // set negative button
                    alertDialogBuilder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                    }});
                }
            } catch (Exception e) {
                // Any failure, such as a bad url, a network error or a storage error, ends up here
                // and is only logged.
                logger.logError(String.format("Download error. Exception: %s", Log.getStackTraceString(e)));
            } finally {
                try {
                    if(fOut != null){
                        fOut.close();
                    }
                    if(input != null) {
                        input.close();
                    }
                    if(connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    logger.logError(String.format("Could not close streams after download. Exception: %s", Log.getStackTraceString(e)));
                }
            }
            // The url comes back whether or not the copy succeeded, so onPostExecute logs
            // completion either way.
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            Log.i(this.toString(), "Download of " + url + " completed");
        }
    }

	/**
	 * Each download uses a new task because an AsyncTask instance can run only once.
	 */
	private void doDownload(String url, String mimetype) {
		DownloadFile dld = new DownloadFile();
		// execute runs on AsyncTask's default executor, which on modern Android runs tasks one
		// after another, so several downloads queue up.
		dld.execute(new String[] {url, mimetype});
	}

    @Override
    public void onResume() {
        // Returning from another app, such as a viewer opened after a download, hides the panel
        // after the usual delay even if no page finished loading.
        super.onResume();
		// Hide the progress indicator when the screen comes back
		progressOff();
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// settingsClass is filled in by loadSettings during onCreate, which comes before the
		// options menu is created.
		if (settingsClass != null) {
    		MenuItem setting = menu.add("Settings");
    		setting.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    		    public boolean onMenuItemClick(MenuItem item) {
    		    	Intent startSettings = new Intent(DrawerBrowserActivity.this, settingsClass);
    		    	startActivity(startSettings);
    		    	// Returning false lets normal menu handling carry on after the settings screen
    		    	// starts.
    		    	return false;
    		    }
    		});
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed; every other key goes to the base activity.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes in this order: close an open drawer, step back in web history when
            // allowed, finish when there is no drawer, and otherwise pass to the base activity as
            // a menu click with 0.
            if (usesDrawer() && super.getDrawerHelper().isDrawerOpen()) {
                // Back should close the drawer if it's open
                super.getDrawerHelper().closeDrawer();
            } else if(!disallowBackButton && browser.canGoBack()) {
                // Otherwise back just takes us back through the pages we've come through
                browser.goBack();
            } else if (!usesDrawer()) {
                // Without a drawer, Back at the first page, or with history stepping turned off,
                // closes the screen.
                finish();
            } else {
                // Let the base activity handle it as a menu click
                super.onMenuClicked(0);
            }
            handled = true;
		} else {
    		// Keys other than Back get the base activity's handling.
    		handled = super.onKeyDown(keyCode, event);
         }
		return handled;
	}

	/**
	 * Called only for configuration changes the activity handles itself; asking for portrait again
	 * keeps the lock in place after such a change.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (disallowRotation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

    /**
     * Form-encodes one value: null or blank gives "", and otherwise spaces become "+" and reserved
     * characters are percent-encoded, so "a b&c" becomes "a+b%26c".
     */
    private static String encodeURIPart(String part) {
		String encodedPart = "";
		// A value of only spaces gives "" rather than encoded spaces.
		if(part != null && part.trim().length() != 0){
			// Use URLEncoder rather than URI to encode the value
			try {
				encodedPart = URLEncoder.encode(part, CHARSET_NAME);
			} catch (UnsupportedEncodingException e) {
				// A static method has no this, so the anonymous class's enclosing class,
				// DrawerBrowserActivity, supplies the log tag.
				String Tag =
						LoggingUtility.getTagFromClass(new Object() { }.getClass().getEnclosingClass());
				LoggingUtility myLogger = new LoggingUtility(Tag);
				myLogger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
			}
		}
		return encodedPart;
	}
	
	/**
	 * Copies the settings class from the launching intent; a null leaves settingsClass null and no
	 * Settings menu item is added.
	 */
	private void loadSettings() {
		Class<?> successSettings = helper.getSettingsClass();
		if(successSettings != null){
			if(successSettings instanceof Class<?>){
				settingsClass = successSettings;
			}
		}
	}

	private void loadUrl() {
        String url = helper.getUrl();
		// A null or blank url loads nothing, leaving the browser empty and the wait panel
		// invisible.
		if(url != null && url.trim().length() != 0){
			// Post the security information with the url request when required
			String requiresSecurity = helper.getVariableOrConstant("requiresSecurity");
			// Only "true", ignoring case and surrounding spaces, sends the form body; any other
			// value loads the url with a plain GET.
			if (requiresSecurity != null && requiresSecurity.trim().equalsIgnoreCase("true")) {
				// The form string from createSecurityString becomes the POST body through
				// EncodingUtils.getBytes.
				browser.postUrl(url, EncodingUtils.getBytes(createSecurityString(), "BASE64"));
			}
			else {
				browser.loadUrl(url);
			}
		}
	}

	/**
	 * Builds a form-encoded body of twelve fixed keys in a fixed order, each value passed through
	 * encodeURIPart; a missing value still appears with nothing after it, so a user name of "Ann
	 * Lee" and no user id give "s_userName=Ann+Lee&s_userId=&...".
	 */
	private String createSecurityString() {
		String securityString = String.format("%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s", 
                "s_userName",encodeURIPart(helper.getVariableOrConstant("s_userName")),
                "s_userId",encodeURIPart(helper.getVariableOrConstant("s_userId")),
                "s_applicationId",encodeURIPart(helper.getVariableOrConstant("s_applicationId")),
                "s_customerId",encodeURIPart(helper.getVariableOrConstant("s_customerId")),
                "s_sessionId",encodeURIPart(helper.getVariableOrConstant("s_sessionId")),
                "s_userData",encodeURIPart(helper.getVariableOrConstant("s_userData")),
                "s_cultureCode",encodeURIPart(helper.getVariableOrConstant("s_cultureCode")),
                "s_hasTelephony",encodeURIPart(helper.getVariableOrConstant("s_hasTelephony")),
                "s_additionalValues",encodeURIPart(helper.getVariableOrConstant("s_additionalValues")),
                "s_platform",encodeURIPart(helper.getVariableOrConstant("s_platform")),
                "s_platformVersion",encodeURIPart(helper.getVariableOrConstant("s_platformVersion")),
                "s_applicationVersion",encodeURIPart(helper.getVariableOrConstant("s_applicationVersion"))
                );
		// Unlike the fixed keys, these two are added only when present.
		String notificationId = helper.getVariableOrConstant("s_notificationId");
		// The length test does not trim, so a value of spaces is added and encodes to "", giving
		// "s_notificationId=".
		if (notificationId != null && notificationId.length() > 0) {
			securityString = String.format("%s&%s=%s", securityString, "s_notificationId", encodeURIPart(notificationId));
		}
		String t3token = helper.getVariableOrConstant("s_t3token");
		if (t3token != null && t3token.length() > 0) {
			securityString = String.format("%s&%s=%s", securityString, "s_t3token", encodeURIPart(t3token));
		}
		return securityString;
	}

	/**
	 * Parses the class uri for results from native action / webcommands and collects local variables
	 * @param uri the t3:// uri to handle
	 */
	private void launchUri(URI uri) {
		
		// safety check - must first have proper package and existing/expanded variables (if available)
		if(uri.getHost().equalsIgnoreCase("action") && uri.getPath() != null && uri.getPath().length()>0){

			// parse the uri data into a usable action
			Action actionToReturn = T3ActionParser.parse(uri);
			
			// if a proper action was generated, do something
			if(actionToReturn != null){
				// The parsed Action goes back to the launching activity as a result extra, and
				// this screen closes.
				Intent returnedIntent = new Intent();
				// need to set extras
				returnedIntent.putExtra("com.tornetia.smartcare.android.t3.RESULTS", actionToReturn);
				// Tells the caller whether this screen was opened from notifications.
				if(helper.getLaunchFromNotifications()){
					returnedIntent.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
				}
				setResult(Activity.RESULT_OK,returnedIntent);
				// overridePendingTransition(0, 0) just after finish removes the exit animation.
				finish();
				// Allow the activity to close without hesitation
				overridePendingTransition(0, 0);
			}
		}else if(uri.getHost().equalsIgnoreCase("web-command") && uri.getPath() != null && uri.getPath().length()>0){
			
			// The parser's map holds the command name under "web-command" and the command's
			// arguments under other keys, which the open* helpers read; an unknown command name
			// does nothing.
			Map<String,String> commandResults = T3WebCommandParser.parse(uri);
			
			if(commandResults != null){
				String commandName = commandResults.get("web-command");
				if(commandName != null && commandName.trim().length() != 0){
					
					if(commandName.equalsIgnoreCase("calendar")){
						openCalendar(commandResults);
					}else if(commandName.equalsIgnoreCase("setting")){
						openSetting(commandResults);
					}else if(commandName.equalsIgnoreCase("call")){
						openCall(commandResults);
					}else if(commandName.equalsIgnoreCase("camera")){
						openCamera(commandResults);
					}else if(commandName.equalsIgnoreCase("messaging")){
						openMessaging(commandResults);
					}else if(commandName.equalsIgnoreCase("contacts")){
						openContacts(commandResults);
					}					
					
				}
			}
		}else if(uri.getHost().equalsIgnoreCase("parent") && uri.getPath() != null && uri.getPath().length()>0){
			// Takes the LAST path segment after a forward slash
			// Since it is possible to have some extra slashes (e.g. native-action://parent/foo.html/?param=value&param2=bar/
			// we'll use simple regex to remove trailing slashes
			String potentialUrlParams = uri.getPath().replaceAll("/+$", ""); ;
			// After trailing slashes are stripped, the last segment is kept: "/menu/foo.html/"
			// becomes "/menu/foo.html" and then "foo.html", while a path of only slashes becomes
			// "".
			int index = potentialUrlParams.lastIndexOf("/");
			if (index >= 0 && !potentialUrlParams.endsWith("/")) {
				potentialUrlParams = potentialUrlParams.substring(index+1);
			}
			// The chosen segment goes back to the caller as the parent-menu extra, with RESULT_OK.
			Intent returnedIntent = new Intent();
			// need to set extras
			returnedIntent.putExtra("com.tornetia.smartcare.android.t3.PARENT_MENU", potentialUrlParams);
			setResult(Activity.RESULT_OK,returnedIntent);
			finish();
			// Allow the activity to close without hesitation
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Opens the calendar's event editor filled in from the map, which comes either from a web
	 * command or from the bridge's setAppointment2. Empty strings and non-positive times are left
	 * out, so the editor shows its own defaults for them.
	 */
	private void openCalendar(Map<String,String> commandResults) {
		
		String beginTimeArg = commandResults.get("beginTime");
		String endTimeArg = commandResults.get("endTime");
		String title = commandResults.get("title");
		String description = commandResults.get("description");
		String eventLocation = commandResults.get("eventLocation");
		
		// Times are epoch milliseconds given as text.
		long beginTime = 0;
		try {
			// Long.parseLong(null) also throws NumberFormatException, so a missing key is caught
			// here and leaves the time at 0.
			beginTime = Long.parseLong(beginTimeArg);
		} catch (NumberFormatException e) {
			// Do nothing. Better to show the event with no startTime than not at all	
		}
		long endTime = 0;
		try {
			endTime = Long.parseLong(endTimeArg);
		} catch (NumberFormatException e) {
			// Do nothing. Better to show the event with no endTime than not at all	
		}
		
		// ACTION_EDIT with the calendar event item type opens an edit screen for a new event in
		// the calendar app.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		// The extra keys used below match the calendar provider's names for title, description,
		// begin time, end time and location.
		intent.setType("vnd.android.cursor.item/event");
		
		if (title != null && title.length() > 0) {
			intent.putExtra("title", title);
		}
		if (description != null && description.length() > 0) {
			intent.putExtra("description", description);
		}
		// A time of 0, from a missing or unreadable value, is left out instead of becoming the
		// 1970 epoch.
		if (beginTime > 0) {
			intent.putExtra("beginTime", beginTime);
		}
		if (endTime > 0) {
			intent.putExtra("endTime", endTime);
		}
		if (eventLocation != null && eventLocation.length() > 0) {
			intent.putExtra("eventLocation", eventLocation);
		}

		try
		{
			// Any failure to start, such as no calendar app being installed, leads to the dialog
			// below.
			startActivity(intent);
		}
		catch (Exception e)
		{
			// Tell the user no supported calendar application is available
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setMessage("Your phone does not have a calendar application that is supported by this widget.");
    		// show an alert icon in title bar
    		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        	// set negative button
        	alertDialogBuilder.setNegativeButton("Cancel",
        			new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
        			});
        	AlertDialog dialog = alertDialogBuilder.create();
        	dialog.show();
		}
	}

	private void openSetting(Map<String,String> commandResults) {
		
		// The setting name is read from the "SettingID" key.
		String setting = commandResults.get("SettingID");

		if(setting != null && setting.trim().length() != 0){

			// Only these four names are accepted; any other name does nothing and shows no
			// message.
			if(setting.equalsIgnoreCase("WIFI_SETTINGS") || setting.equalsIgnoreCase("BLUETOOTH_SETTINGS") || setting.equalsIgnoreCase("NFC_SETTINGS") || setting.equalsIgnoreCase("SETTINGS")){
				try
				{
					// when the version of the OS doesn't support the command, we'll want to inform the user.
					Intent intent = new Intent();

					// The name becomes a system settings action, so WIFI_SETTINGS gives
					// "android.settings.WIFI_SETTINGS".
					intent.setAction("android.settings." + setting);

					startActivity(intent);;
				}
				catch (Exception e)
				{
					// Use in place of java alert
		        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		        	alertDialogBuilder.setMessage("The selected setting is not supported by the device or this version of the Android OS");
		        	// show an alert icon in title bar
		        	alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		        	// set negative button
		        	alertDialogBuilder.setNegativeButton("Cancel",
		        			new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        }
		        			});
		        	AlertDialog dialog = alertDialogBuilder.create();
		        	dialog.show();
				}
			}
		}
	}
	
	private void openCall(Map<String,String> commandResults) {
		
		String tel = commandResults.get("tel");
		
		try
		{
			Intent intent = new Intent();
			intent.setAction("android.intent.action.DIAL");
			// With no number, the dialer opens empty; otherwise it opens with "tel:" plus the
			// number filled in.
			if(tel != null && tel.trim().length() != 0){
				Uri teluri = Uri.parse("tel:"+tel);
				intent.setData(teluri);
			}
			startActivity(intent);
		}
		catch (Exception e)
		{
			// Use in place of java alert
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setMessage("The action is not supported by the device or this version of the Android OS");
    		// show an alert icon in title bar
    		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        	// set negative button
        	alertDialogBuilder.setNegativeButton("Cancel",
        			new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
        			});
        	AlertDialog dialog = alertDialogBuilder.create();
        	dialog.show();
		}
		
	}
	
	/**
	 * Opens the messaging app through the mms-sms directory type, passing recipient and text as
	 * "address" and "sms_body" extras; blank values are left out.
	 */
	private void openMessaging(Map<String,String> commandResults) {
	
		String address = commandResults.get("address");
		String body = commandResults.get("body");
	
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.setType("vnd.android-dir/mms-sms");
			if(address != null && address.trim().length() != 0){
		        intent.putExtra("address", address);
			}
	        if(body != null && body.trim().length() != 0){
		        intent.putExtra("sms_body", body);
	        }
			startActivity(intent);
		}
		catch (Exception e)
		{
			// Use in place of java alert
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setMessage("The action is not supported by the device or this version of the Android OS");
    		// show an alert icon in title bar
    		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        	// set negative button
        	alertDialogBuilder.setNegativeButton("Cancel",
        			new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
        			});
        	AlertDialog dialog = alertDialogBuilder.create();
        	dialog.show();
		}
	}
	
	/**
	 * The command's arguments are ignored; the camera is started without asking for a result, so
	 * nothing comes back to this activity.
	 */
	private void openCamera(Map<String,String> commandResults) {
	
		try
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivity(intent);
		}
		catch (Exception e)
		{
			// Use in place of java alert
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setMessage("The action is not supported by the device or this version of the Android OS");
    		// show an alert icon in title bar
    		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        	// set negative button
        	alertDialogBuilder.setNegativeButton("Cancel",
        			new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
        			});
        	AlertDialog dialog = alertDialogBuilder.create();
        	dialog.show();
		}
	}
	
	/**
	 * The arguments are ignored; the contacts list is opened through the contacts content uri.
	 */
	private void openContacts(Map<String,String> commandResults) {
		
		try
		{
			// Use the legacy contacts uri for simplicity
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/"));
			startActivity(intent);
		}
        catch (Exception e)
		{
			// Use in place of java alert
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setMessage("The action is not supported by the device or this version of the Android OS");
    		// show an alert icon in title bar
    		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        	// set negative button
        	alertDialogBuilder.setNegativeButton("Cancel",
        			new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
        			});
        	AlertDialog dialog = alertDialogBuilder.create();
        	dialog.show();
		}
	}
	
	/**
	 * Closes the screen with RESULT_OK and an intent carrying no action result, which the caller
	 * can tell apart from launchUri's action and parent results.
	 */
	private void completeActivity(){
		Intent returnedIntent = new Intent();
		// Remove stale result in case last return was from a native/web action
    	if(returnedIntent.hasExtra("com.tornetia.smartcare.android.t3.RESULTS")){
    		returnedIntent.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
    	}		
    	// The fresh intent has no extras, so the result holds none.
    	setResult(Activity.RESULT_OK,returnedIntent);
    	finish();
		// Allow the activity to close without hesitation
		overridePendingTransition(0, 0);
	}
	
	// ================================== Inner Classes ==================================
	
	final class TitleManagerScript {
		/**
		 * Page scripts reach this class as window.t3, for example t3.setTitle('Home'); bridge
		 * calls arrive on a WebView thread, so methods that touch views post to the UI thread.
		 */
		@JavascriptInterface
		public void setTitle(final String text) {
		    // Views may only change on the UI thread, so the title update is posted there.
		    runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		            if (title != null && text != null) {
                        // Setting the flag stops onPageFinished from replacing this title with the
                        // page's html title for the current page.
                        mTitleSetByJavascript = true;
		        	    title.setText(text);
		            }
		        }
		    });
		}

        /**
         * Writes the page's text to the debug log under a fixed tag; null is ignored.
         */
        @JavascriptInterface
        public void log(final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (text != null) {
                        Log.d("JavascriptInterface", text);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setBackButtonVisibility(final boolean isVisible) {
            // Intentionally does nothing
        }

		/**
		 * Same as setAppointment2 without an event location.
		 */
		@JavascriptInterface
		public void setAppointment(long beginTime, long endTime, final String title,
				final String description, boolean isUTC) {
            // Pass this on to setAppointment2 to set the appointment without an event location
            setAppointment2(beginTime, endTime, title, description, isUTC, null);
        }

        /**
         * Builds the same keys a calendar web command uses, so openCalendar handles both routes
         * the same way; non-positive times and empty strings are left out.
         */
        @JavascriptInterface
        public void setAppointment2(final long beginTime, final long endTime, final String title,
                final String description, final boolean isUTC, final String eventLocation) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Built on the UI thread because openCalendar may show a dialog.
                    Map<String, String> calendarCommandResults = new HashMap<String, String>();
                    if (title != null && title.length() > 0) {
                        calendarCommandResults.put("title", title);
                    }
                    if (description != null && description.length() > 0) {
                        calendarCommandResults.put("description", description);
                    }
                    if (beginTime > 0) {
                        calendarCommandResults.put("beginTime", convertTime(beginTime, isUTC));
                    }
                    if (endTime > 0) {
                        calendarCommandResults.put("endTime", convertTime(endTime, isUTC));
                    }
                    if(eventLocation != null && eventLocation.length() > 0) {
                        calendarCommandResults.put("eventLocation", eventLocation);
                    }
                    openCalendar(calendarCommandResults);
                }
            });
        }

        /**
         * Only public methods are exposed to page script, so this private method is used only by
         * setAppointment2.
         */
        @JavascriptInterface
        private String convertTime(long time, boolean isUTC) {
            // Local times pass through unchanged; UTC times are moved to local time through
            // TimeHelper before becoming text.
            if (!isUTC) {
                // local time
                return Long.toString(time);
            } else {
                // UTC time (stored in Java epoch) - convert to local time
                return Long.toString(TimeHelper.convertUTCToLocal(time));
            }
        }

        /**
         * Unlike the Back key, this ignores disallowBackButton; at the first page it does nothing.
         */
        @JavascriptInterface
        public void goBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (browser.canGoBack()) {
                        browser.goBack();
                    }
                }
            });
        }
	};
	
	/**
	 * Results from started activities get only the base activity's handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	// ================================== Connectivity Enforcement ==================================

	private ConnectionToast connectionBox;

	/**
	 * Shows the connection bar that drawContent placed at the top of the content;
	 * connectivityFound hides it again.
	 */
	public void connectivityLost() {
		connectionBox.show();
	}

	public void connectivityFound() {
		connectionBox.hide();
	}
	
	// ================================== Progress Bar Functions ==================================

	private final int CANCEL_ID;

	/**
	 * Drawn second from the seed in the constructor and set on the indicator in drawContent.
	 */
	private final int PROGRESS_ID;

	/**
	 * Shows the loading panel at once, unlike progressOff, which waits.
	 */
	public void progressOn() {
		// Cancelling first keeps a hide scheduled by the previous page's finish from firing in the
		// middle of this load.
		if (timer != null)
		{
			timer.cancel();
		}
		
		if (browser != null)
		{
			// GONE rather than INVISIBLE, so the browser gives up its space and the panel fills
			// the screen.
			browser.setVisibility(View.GONE);
		}
		
		if(waitLayout != null){
			
			// Relies on drawContent having added the indicator with PROGRESS_ID; the cast matches
			// the view created there.
			AVLoadingIndicatorView progress = (AVLoadingIndicatorView) waitLayout.findViewById(PROGRESS_ID);
			progress.setVisibility(View.VISIBLE);
			
			waitLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the panel WAIT_TIMER ms later: if a page finishes at 0 ms and the next one starts at
	 * 300 ms, progressOn cancels the hide and the panel stays; with no new start, the browser
	 * appears at 750 ms.
	 */
	public void progressOff() {
		if (timer != null)
		{
			timer.cancel();
		}
		// A cancelled Timer cannot schedule again, so each call makes a new one.
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {			
			public void run() {
				// The Timer runs on its own thread, so turnProgressOff is posted to the UI-thread
				// handler before it touches any views.
				mTimerHandler.post(new Runnable() {			
					public void run() {
						turnProgressOff();
					}
				});
			}
		};

		// Runs once after the delay; a later progressOn or progressOff cancels it first.
		timer.schedule(timerTask, WAIT_TIMER);
	}

	/**
	 * Reverses progressOn: the browser comes back and the panel and indicator leave the layout.
	 */
	private void turnProgressOff(){
		if (browser != null) {
			browser.setVisibility(View.VISIBLE);
		}

		if(waitLayout != null){
			AVLoadingIndicatorView progress = (AVLoadingIndicatorView) waitLayout.findViewById(PROGRESS_ID);
			progress.setVisibility(View.GONE);

			waitLayout.setVisibility(View.GONE);
		}
	}

}
