/*
 * Gates the app behind a terms dialog stored per app version, then shows a sign-in form that
 * restores saved credentials, authenticates in the background and sends the result to an error
 * dialog, an account-status warning or the main screen. onCreate builds the EnvironmentUtility
 * before setAuthContext, because that method needs it for service URLs, and then picks either the
 * terms dialog or launchLogin. A login press runs login, which checks the fields and starts
 * LoginTask; the task's handler then decides the outcome on the UI thread. Every successful path
 * ends in doFinishLogin or launchBillPay, which store the token and last-login time on
 * SmartCareApp, save credentials and start MainActivity before finishing this activity.
 */
package com.tornetia.smartcare.android.optimum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.t3.DeviceRegistrationTask;
import com.tornetia.smartcare.android.t3.helpers.ActionLauncher;
import com.tornetia.smartcare.android.t3.helpers.AuthContext;
import com.tornetia.smartcare.android.t3.helpers.AuthHelper;
import com.tornetia.smartcare.android.t3.helpers.ClientKeyHelper;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.Encryptor;
import com.tornetia.smartcare.android.t3.helpers.EnvironmentUtility;
import com.tornetia.smartcare.android.t3.helpers.EulaScrollView;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.models.Credentials;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.UserToken;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements the scroll listener so the terms dialog's EulaScrollView can report when its end is
 * reached, which unlocks the accept button.
 */
public class LoginActivity extends Activity
    implements EulaScrollView.ScrollViewListener {

  /**
   * Longest password that login accepts; login compares the trimmed length, so 32 characters plus
   * surrounding spaces still pass.
   */
  private static final int PASSWORD_MAX_LENGTH = 32;
  /**
   * Typing limit: once the field holds 35 characters (32 + 3), the watcher clears it and shows an
   * error, so lengths 33 and 34 can be typed but login rejects them.
   */
  private static final int PASSWORD_MAX_CHARACTER_ENTRY = PASSWORD_MAX_LENGTH + 3;

  /**
   * Request code passed to startActivityIfNeeded when MainActivity is opened.
   */
  public static final int LOGIN_RESULT_CODE = 71817;
  /**
   * Intent extra keys that MainActivity receives; LOGIN_SETTING is always true, and LAUNCH_PAYNOW
   * is true only when the login went through the pay-now button.
   */
  public static final String LOGIN_SETTING = "com.tornetia.smartcare.login_setting";
  public static final String LAUNCH_PAYNOW = "com.tornetia.smartcare.pay_now";
  /**
   * Preference key for the serialized Credentials inside the LOGIN_CREDENTIALS_SETTING file; the
   * form reads it when it opens and saveCredentials writes it.
   */
  private static final String LOGIN_CREDENTIALS_KEY = "data";

  private static final String LOGIN_CREDENTIALS_SETTING = "smartcare_app";

  /**
   * Charset given to URLEncoder when the account-service links are built.
   */
  private static final String CHARSET_NAME = "UTF-8";

  /**
   * Field initializers run in order, so TAG must stay declared above logger, which receives it.
   */
  private final String TAG = LoggingUtility.getTagFromObject(this);
  private LoggingUtility logger = new LoggingUtility(false, TAG);

  // Preferences
  private static final String FIRST_POPUP_PREF = "firstPopSeen";
  /**
   * Base of the terms-accepted key; GetEulaKey appends the app's version name, so acceptance is
   * stored separately for each version. Both terms flags live in the TERMS_ACCEPTED_SETTING file.
   */
  private static final String TERMS_ACCPETED_PREF = "termsAccepted";
  private static final String TERMS_ACCEPTED_SETTING = "mcc_terms";

  /**
   * Terms dialog, kept as a field so its key and button listeners can cancel it.
   */
  public Dialog dialog;

  /**
   * Terms dialog buttons, stored so onScrollChanged and the WebView client can change their
   * clickability and background.
   */
  private Button accept_button;
  private Button decline_button;
  /**
   * Read from the launching intent with a default of true, so only an intent that passes false
   * explicitly lets a remembered user skip the form.
   */
  private boolean logOff;
  /**
   * The save toggle decides in saveCredentials whether the encrypted password is kept or blanked.
   */
  private ToggleButton savePasswordButton;
  private ToggleButton showPasswordButton;
  /**
   * Built in onCreate before any URL lookup; setAuthContext, the link helpers and LoginTask all
   * resolve service URLs through it.
   */
  private EnvironmentUtility environmentUtil;
  /**
   * Version tag in the first slot of a token's additional values that selects the key:value
   * layout; "1" selects the plain positional layout.
   */
  private static final String ADDITIONAL_VALUES_VERSION = "2";
  private ImageView logo;
  private EditText password;
  private EditText userName;

  /**
   * Failure reasons sent back in a token's additional values; they are compared
   * case-insensitively, so "invalid" matches LOGIN_FAIL_REASON_INVALID.
   */
  private static final String LOGIN_FAIL_REASON_NOT_SINGLE_ACCOUNT = "NotSingleAccount";
  private static final String LOGIN_FAIL_REASON_INVALID = "Invalid";
  private static final String LOGIN_FAIL_REASON_ERROR = "Error";
  private static final String LOGIN_FAIL_REASON_NOT_RESIDENTIAL = "NotResidentialAccount";
  private static final String LOGIN_FAIL_REASON_PAVED = "Paved";
  private static final String LOGIN_FAIL_REASON_LOCKED = "Locked_TooManyAttempts";
  private static final String LOGIN_FAIL_REASON_EXPIRED_PASSWORD = "ExpiredPassword";

  /**
   * Login identity kinds. Only Primary gets the pending-deauthorization dialog and the primary
   * nonpay wording; any other value, Unknown included, falls to the secondary wording.
   */
  private static final String LOGIN_ID_TYPE_PRIMARY = "Primary";
  private static final String LOGIN_ID_TYPE_SECONDARY = "Secondary";
  private static final String LOGIN_ID_TYPE_UNKNOWN = "Unknown";

  /**
   * Account states from a successful token; Unknown is the default when the additional values
   * follow no known layout, and it shows no warning.
   */
  private static final String ACCOUNT_STATUS_TYPE_ACTIVE = "Active";
  private static final String ACCOUNT_STATUS_DISCONNECT_NONPAY = "Pending_Disconnect_for_Non_Pay";
  private static final String ACCOUNT_STATUS_DISCONNECT_OTHER = "Pending_Disconnect_other_reason";
  private static final String ACCOUNT_STATUS_UNKNOWN = "Unknown";

  /**
   * Key in the version-2 failure attributes whose integer value decides whether the
   * one-attempt-left message is shown.
   */
  private static final String LOGIN_ADDITIONAL_KEY_ATTEMPTS_REMAINING = "AttemptsRemaining";

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    if (!isTaskRoot()) {
      // If the launcher starts this activity while the task already exists,
      // finish this instance and keep the existing one.
      Intent intent = getIntent();
      String intentAction = intent.getAction();
      if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
          && intentAction.equals(Intent.ACTION_MAIN)) {
        finish();
        return;
      }
    }

    // These three resource values configure EnvironmentUtility, which later turns URL resource ids
    // into full service URLs.
    Resources resources = getResources();
    String environment = resources.getString(R.string.environment);
    String customerId = resources.getString(R.string.customer_id);
    String isolationPrefix = resources.getString(R.string.isolation_prefix);

    environmentUtil = new EnvironmentUtility(this, environment, customerId, isolationPrefix);

    // Configure authentication information.
    setAuthContext();

    // Show the terms dialog until the terms are accepted
    if(!this.getTermsAccepted()) {
      // While the terms are not accepted for this version, login setup waits; the dialog's accept
      // button calls launchLogin itself.
      launchDialogTerms();
    }
    else {
      launchLogin();
    }
  }

  /**
   * Builds the sign-in screen, or leaves at once for MainActivity when offline or when a
   * remembered user relaunches without logging off. Called from onCreate or from the terms accept
   * button.
   */
  private void launchLogin() {
    setContentView(R.layout.login);

    // If there is not a connection, then skip the Login page and go right to
    // the Home screen.
    if (!ConnectivityHelper.isOnline(this)) {
      // Offline, MainActivity opens with LAUNCH_PAYNOW false and no authentication; the app's
      // stored user, if any, is left as it was.
      launchApp();
      return;
    }
    // Setup the view & listeners
    final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
    // Making the root layout focusable gives the logo touch handler a target to pull focus to,
    // away from the text fields.
    mainLayout.setFocusable(true);
    mainLayout.setFocusableInTouchMode(true);

    final Calendar calendar = Calendar.getInstance();

    // Hide the keyboard on touch events
    logo = (ImageView) findViewById(R.id.logo);
    // Touching the logo hides the soft keyboard and moves focus to the root layout; returning
    // false leaves the touch unconsumed.
    logo.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard();
        // Posting runs the focus change after the current touch event has been handled.
        mainLayout.post(new Runnable() {

          public void run() {
            mainLayout.requestFocus();
          }
        });
        return false;
      }
    });

    // Orientation-specific rendering.
    renderForOrientation();

    // The help text comes from the button's view tag set in the layout, so the tag must not be
    // null.
    ImageButton savePasswordHelpButton = (ImageButton) findViewById(R.id.save_password_help_button);
    savePasswordHelpButton.setFocusable(false);
    savePasswordHelpButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String title = getResources().getString(R.string.save_password);
        String message = v.getTag().toString();
        displayInfo(title, message);
      }
    });

    final Button loginButton = (Button) findViewById(R.id.login);
    loginButton.setEnabled(true);
    // App-level state written by doFinishLogin and launchBillPay; a stored user plus a positive
    // last-login time marks a remembered session.
    SmartCareApp app = (SmartCareApp) getApplication();
    final UserToken user = app.getCurrentUser();
    Long lastLogin = app.getLastLogin();

    Intent intent = getIntent();
    logOff = intent.getBooleanExtra("logOff", true);

    // If the user isn't empty, the last login is set, and this isn't the
    // logoff action then go to the app.
    if ((user != null) && (user.getUserName() != null) && (user.getUserName().trim().length() > 0)
        && (lastLogin > 0) && !logOff) {

      Long now = calendar.getTimeInMillis();

      // Remembered session with no log-off request: MainActivity opens directly. A launch with no
      // logOff extra still shows the form, because logOff defaults to true.
      launchApp();
    } else {

      // These fields are assigned only on the form path; hideKeyboard, login and doFinishLogin
      // rely on them.
      userName = (EditText) findViewById(R.id.username);
      password = (EditText) findViewById(R.id.password);

      // In case they have the on-screen keyboard open and there is no
      // login button
      this.password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Hardware Enter arrives with a non-null KeyEvent and submits on key-down. Soft
          // keyboards report an action id instead: Done submits, and Next is only consumed.
          boolean handled = false;
          if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Hide soft keyboard.
            hideKeyboard();
            login(calendar, loginButton);
            handled = true;
          }
          else if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // Returning true consumes Next, so the default handling does not move focus to another
            // field.
            handled = true;
          }
          else if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
            login(calendar, loginButton);
            handled = true;
          }
          return handled;
        }
      });

      // Saved credentials live in a private preferences file; null means nothing was ever saved.
      final SharedPreferences settings = getSharedPreferences(LOGIN_CREDENTIALS_SETTING,
          MODE_PRIVATE);
      String serializedCredentials = settings.getString(LOGIN_CREDENTIALS_KEY, null);

      savePasswordButton = (ToggleButton) findViewById(R.id.save_password_button);
      // The toggles are not focusable, so they never take focus from the text fields.
      savePasswordButton.setFocusable(false);

      showPasswordButton = (ToggleButton) findViewById(R.id.show_password);
      // Masking is set here so the field starts hidden.
      password.setTransformationMethod(new PasswordTransformationMethod());
      showPasswordButton.setFocusable(false);
      this.password.addTextChangedListener( new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
          // Checked after every edit. At 35 characters the field is wiped, so a longer paste is
          // dropped entirely rather than cut short. Clearing runs this watcher again with length
          // 0, which does nothing, so there is no loop.
          if(s.length() >= PASSWORD_MAX_CHARACTER_ENTRY){
            // Blank password field.
            password.setText("");
            // Display error message and allow user to try again.
            displayErrorDialog(getResources().
                getString(R.string.password_2_long),
                getResources().
                getString(R.string.help_login_button_label),
                getResources().getString(R.string.try_again),
                getResources().getString(R.string.password_too_long));
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
      });

      // Blank or whitespace-only stored data counts as no saved credentials.
      if (serializedCredentials != null && serializedCredentials.trim().length() > 0) {
        Credentials savedCredentials = null;
        try {
          // A failed read falls back to an empty Credentials, so the checks below leave both
          // fields empty.
          savedCredentials = (Credentials) ObjectSerializer.deserialize(serializedCredentials);
        } catch (InvalidClassException exception) {
          // Saved data from an incompatible class version is discarded.
          savedCredentials = new Credentials();
        } catch (IOException exception) {
          savedCredentials = new Credentials();
        }

        // The username is restored even when the password was not saved, because saveCredentials
        // keeps the ID and blanks only the password.
        if (savedCredentials.getID() != null && savedCredentials.getID().trim().length() > 0) {
          userName.setText(savedCredentials.getID());
        }
        if (savedCredentials.getPassword() != null && savedCredentials.getPassword().trim().length() > 0) {

          // Decryption uses the same client key that saveCredentials encrypts with; any decryption
          // exception leaves decryptedPassword null and the field empty.
          Encryptor crypto = new Encryptor(ClientKeyHelper.getOrGenerateKey(this).toString());

          String decryptedPassword = null;
          try {
            decryptedPassword = crypto.decrypt(savedCredentials.getPassword());
          } catch (Exception ex) {
          }

          if (decryptedPassword != null && decryptedPassword.trim().length() > 0) {
            password.setText(decryptedPassword);
            password.setTransformationMethod(new PasswordTransformationMethod());
            // While the restored password is in the field, the show toggle is hidden so the stored
            // value cannot be revealed. Focusing the field clears it once and brings the toggle
            // back, so only text the user types can be shown.
            showPasswordButton.setVisibility(View.GONE);

            password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

              @Override
              public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) {
                  password.setText("");
                  showPasswordButton.setVisibility(View.VISIBLE);
                  // Removing the listener here limits the clearing to the first focus; later focus
                  // changes keep what the user typed.
                  password.setOnFocusChangeListener(null);
                }
              }
            });

            // The toggle is checked before its change listener is attached below, so restoring it
            // does not open the save-password confirmation.
            savePasswordButton.setChecked(true);
          }
        }
      }

      savePasswordButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Turning saving on asks for confirmation. Yes does nothing because the toggle is
          // already checked; No unchecks it, which runs this listener again through the else
          // branch.
          if (isChecked == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle(getResources().getString(R.string.save_password));
            builder.setMessage(getResources().getString(R.string.save_password_confirmation));

            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                buttonView.setChecked(false);
              }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // The show toggle becomes usable here whether or not the user confirms, including
            // after a restored password had hidden it.
            showPasswordButton.setClickable(true);
            showPasswordButton.setVisibility(View.VISIBLE);

            SharedPreferences settings = getSharedPreferences(LOGIN_CREDENTIALS_SETTING,
                MODE_PRIVATE);

            String data = settings.getString(LOGIN_CREDENTIALS_KEY, "");
            if(data.equals("")){
              // Allow clicking of show button.
              showPasswordButton.setClickable(true);
              showPasswordButton.setVisibility(View.VISIBLE);
            }
          }
          else {
            // Allow clicking of show button.
            showPasswordButton.setClickable(true);
            showPasswordButton.setVisibility(View.VISIBLE);
            // Unchecking restores masking, so a password left visible by the show toggle is hidden
            // again.
            password.setTransformationMethod(new PasswordTransformationMethod());
          }
        }
      });

      // The button path hides the keyboard before validating, the same as the editor-action path.
      loginButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideKeyboard();
          login(calendar, loginButton);
        }
      });

      showPasswordButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          ToggleButton button = (ToggleButton) v;
          boolean checked = button.isChecked();

          // Checked shows plain text by removing the transformation; unchecked puts masking back.
          // In both cases focus returns to the field and the cursor is placed at the end.
          if (checked == true) {
            password.setTransformationMethod(null);
            password.requestFocus();
            password.setSelection(password.length());

            if (savePasswordButton.isChecked()) {
            }

          } else {
            password.setTransformationMethod(new PasswordTransformationMethod());
            password.requestFocus();
            password.setSelection(password.length());
          }

        }
      });
    }
  }

  // Call when the device is rotated
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    renderForOrientation();
  }

  /**
   * Opens the account-creation page in the browser. Every query value is URL-encoded. The client
   * key, which encrypts the saved password, stays out of the URL. If encoding fails, the error is
   * only logged and no page opens.
   */
  public void createUser(View view) {
    String urlFormat = "%s/create-account?applicationId=%s&customerId=%s";

    String alternateUrl;

    try {
      // The base from EnvironmentUtility goes in unencoded, so it must already be a valid prefix
      // without a trailing slash, because the format adds one before the path.
      alternateUrl = String.format(
          urlFormat,
          environmentUtil.getUrl(R.string.account_service_url),
          URLEncoder.encode(getResources().getString(R.string.application_id), CHARSET_NAME),
          URLEncoder.encode(getResources().getString(R.string.customer_id), CHARSET_NAME));

      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(alternateUrl));

      startActivity(browserIntent);

    } catch (UnsupportedEncodingException e) {
      logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
    }
  }

  /**
   * Opens the in-app help screen; the View parameter matches the signature a layout onClick
   * attribute needs.
   */
  public void helpPage(View view) {
    Intent intent = new Intent();
    intent.setClass(this, HelpPageActivity.class);
    startActivity(intent);
  }

  /**
   * Works the same way as createUser but targets the reset-password path; an encoding failure is
   * only logged and nothing opens.
   */
  public void forgotPassword(View view) {
    String urlFormat = "%s/reset-password?applicationId=%s&customerId=%s";

    String alternateUrl;

    try {
      alternateUrl = String.format(
          urlFormat,
          environmentUtil.getUrl(R.string.account_service_url),
          URLEncoder.encode(getResources().getString(R.string.application_id), CHARSET_NAME),
          URLEncoder.encode(getResources().getString(R.string.customer_id), CHARSET_NAME));

      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(alternateUrl));

      startActivity(browserIntent);

    } catch (UnsupportedEncodingException e) {
      logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
    }
  }

  /**
   * Login action.
   *
   * @param calendar
   * @param loginButton
   */
  private void login(Calendar calendar, Button loginButton) {

    // Both fields are trimmed before the emptiness check, so whitespace-only input counts as empty
    // and also clears the password.
    if ( userName.getText().toString().trim().length() == 0 ||
        password.getText().toString().trim().length() == 0) {
      // Blank password field.
      password.setText("");
      // Display error message and allow user to try again.
      displayErrorDialog(getResources().
          getString(R.string.login_fail_invalid_empty),
          getResources().
          getString(R.string.help_login_button_label),
          getResources().getString(R.string.try_again),
          getResources().getString(R.string.login_fail_title_invalid_empty));

      return;
    }

    // Length is measured after trimming, so 30 characters with three leading spaces passes, while
    // LoginTask sends the password untrimmed.
    if (password.getText().toString().trim().length() > PASSWORD_MAX_LENGTH) {
      // Blank password field.
      password.setText("");
      // Display error message and allow user to try again.
      displayErrorDialog(getResources().
          getString(R.string.login_fail_invalid),
          getResources().
          getString(R.string.help_login_button_label),
          getResources().getString(R.string.try_again),
          getResources().getString(R.string.login_fail_title_invalid));
    }
    else {
      // Disabling the button blocks a second submission while the task runs; the handler turns it
      // back on only in the failure branches.
      loginButton.setEnabled(false);
      loginButton.setText(getResources().getString(R.string.logging_in));

      // The task must be created here on the UI thread, because its Handler binds to the creating
      // thread's looper and its results then touch views.
      new LoginTask(calendar, loginButton).execute();
    }
  }

  /**
   * Configure authentication information.
   */
  private void setAuthContext() {
    // Writes a serialized IntentData under the key "t3settings" in the preferences file of the
    // same name.
    SharedPreferences settings = getSharedPreferences("t3settings", MODE_PRIVATE);
    Resources resources = getResources();

    String customerId = resources.getString(R.string.customer_id);
    String applicationId = resources.getString(R.string.application_id);
    String locale = resources.getString(R.string.locale);
    String environment = resources.getString(R.string.environment);

    AuthContext context = new AuthContext(customerId, applicationId);
    if (locale != null) {
      context.setCulture(locale);
    }
    if (environment != null) {
      context.setEnvironment(environment);
    }

    SharedPreferences.Editor editor = settings.edit();

    IntentData settingsToCache = new IntentData();
    settingsToCache.setContext(context);
    // Both URLs are resolved now through EnvironmentUtility, so the cached settings hold full
    // environment-specific addresses.
    settingsToCache.setUrl(environmentUtil.getUrl(R.string.t3_url));
    settingsToCache.setReportingUrl(environmentUtil.getUrl(R.string.reporting_url));

    try {
      editor.putString("t3settings", ObjectSerializer.serialize(settingsToCache));
      // commit writes synchronously; a serialization failure is only logged, and the settings
      // written before stay in place.
      editor.commit();
    } catch (IOException exception) {
      logger.logError(String.format("Could not serialize settings: %s", Log.getStackTraceString(exception)));
    }
  }

  /**
   * Store credentials.
   *
   * @param credentials
   */
  private void saveCredentials(Credentials credentials) {
    // The passed Credentials is changed in place: before serialization its password becomes the
    // encrypted text or an empty string.
    SharedPreferences dataSettings = getSharedPreferences(LOGIN_CREDENTIALS_SETTING, MODE_PRIVATE);
    SharedPreferences.Editor dataSettingsEditor = dataSettings.edit();

    // If the password is set to be saved in encrypted preferences, encrypt it.
    if (savePasswordButton.isChecked()) {
      // The key comes from ClientKeyHelper, the same source the form uses to decrypt on the next
      // launch; a different key would make decryption fail and leave the field empty.
      Encryptor crypto = new Encryptor(ClientKeyHelper.getOrGenerateKey(this).toString());
      try {
        String encrypted = crypto.encrypt(credentials.getPassword());
        credentials.setPassword(encrypted);
      } catch (Exception exception) {
        // If encryption fails, don't store the password.
        credentials.setPassword("");
      }
    } else {
      // With saving off the username is still stored, so the next form fills it in with an empty
      // password.
      credentials.setPassword("");
    }

    try {
      dataSettingsEditor.putString(LOGIN_CREDENTIALS_KEY, ObjectSerializer.serialize(credentials));
      dataSettingsEditor.commit();
    } catch (IOException exception) {
      logger.logError(String.format("Login data could not be stored. Exception: %s", Log.getStackTraceString(exception)));
    }
  }

  /**
   * Same as launchApp() except that LAUNCH_PAYNOW is true; reached only from launchBillPay.
   */
  private void launchApp(int viaBill) {

    Intent i = new Intent(this, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

    i.putExtra(LOGIN_SETTING, true);
    i.putExtra(LAUNCH_PAYNOW, true);

    // A notification URL from the launching intent is passed on only when it is non-empty.
    String t3Url = getIntent().getStringExtra("com.tornetia.smartcare.android.t3.notification_url");

    if (t3Url != null && t3Url.length() > 0) {
      i.putExtra("com.tornetia.smartcare.android.t3.notification_url", t3Url);
    }

    // finish removes this screen so Back from MainActivity does not return to the login form;
    // overridePendingTransition(0, 0) turns off the exit animation, matching
    // FLAG_ACTIVITY_NO_ANIMATION on the way in.
    startActivityIfNeeded(i, LOGIN_RESULT_CODE);
    finish();

    overridePendingTransition(0, 0);
  }

  /**
   * Opens MainActivity with pay-now off; used when offline, for a remembered session and after
   * every login that does not go through pay now.
   */
  private void launchApp() {

    Intent i = new Intent(this, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

    i.putExtra(LOGIN_SETTING, true);
    i.putExtra(LAUNCH_PAYNOW, false);

    String t3Url = getIntent().getStringExtra("com.tornetia.smartcare.android.t3.notification_url");

    if (t3Url != null && t3Url.length() > 0) {
      i.putExtra("com.tornetia.smartcare.android.t3.notification_url", t3Url);
    }

    startActivityIfNeeded(i, LOGIN_RESULT_CODE);
    finish();

    overridePendingTransition(0, 0);
  }

  /**
   * Simple error dialog
   *
   * @param message
   */
  protected void displayErrorDialog(String message) {
    // Single dismiss button under a fixed error title; used when no token came back at all.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.setTitle(getResources().getString(R.string.login_fail_title_error));
    builder.setMessage(message);

    builder.setIcon(android.R.drawable.ic_dialog_alert);
    AlertDialog alert = builder.create();
    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
    alert.show();
  }

  /**
   * Dialog that can have two options
   *
   * @param message
   * @param leftButton
   * @param rightButton
   * @param title
   */
  protected void displayErrorDialog(String message, String leftButton, String rightButton,
      String title) {

    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    // Button layout: both labels give a positive button that opens HelpPageActivity plus a dismiss
    // button; only the left label gives a single dismiss button; anything else, including a right
    // label alone, falls back to a dismiss button labelled from button_ok.
    if (leftButton != null && rightButton != null) {
      alert.setPositiveButton(leftButton, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, final int whichButton) {
          Intent intent = new Intent(LoginActivity.this, HelpPageActivity.class);
          startActivity(intent);
        }
      });

      alert.setNegativeButton(rightButton, null);
    } else if (leftButton != null && rightButton == null) {
      alert.setNegativeButton(leftButton, null);
    } else {
      alert.setNegativeButton(getResources().getString(R.string.button_ok), null);
    }

    alert.setTitle(title);
    alert.setMessage(message);

    alert.setIcon(android.R.drawable.ic_dialog_alert);
    AlertDialog dialog_card = alert.create();
    dialog_card.show();
  }

  /**
   * Finishes a login chosen through pay now: the steps match doFinishLogin, but it ends with
   * launchApp(1), which sets LAUNCH_PAYNOW.
   */
  private void launchBillPay(
      final Credentials credentials,
      final UserToken user,
      final Calendar calendar) {

    // The token takes the trimmed name from the field, the same value LoginTask authenticated
    // with.
    user.setUserName(userName.getText().toString().trim());

    SmartCareApp app = (SmartCareApp) getApplication();
    app.setUser(user);
    // A named user together with a positive last-login time is what launchLogin checks to skip the
    // form when no log-off is requested.
    app.setLastLogin(calendar.getTimeInMillis());

    // Saving only after authentication succeeded means failed attempts never overwrite stored
    // credentials.
    saveCredentials(credentials);

    // Attempt to register the device.
    DeviceRegistrationTask registrationTask = new DeviceRegistrationTask(this, true,
        getResources().getString(R.string.environment),
        getResources().getString(R.string.customer_id),
        getResources().getString(R.string.isolation_prefix),
        getResources().getString(R.string.application_id),
        getResources().getString(R.string.locale),
        getResources().getString(R.string.notification_url));
    // Device registration runs asynchronously and is not awaited; MainActivity opens right after
    // it starts.
    registrationTask.execute();

    // Launch login context action
    ActionLauncher actionLauncher = new ActionLauncher(this, user);
    // Reports the "Login" action for this user through ActionLauncher before leaving.
    actionLauncher.launchAction("Login");

    launchApp(1);
  }
  
  
  
  /**
   * Dialog that can have two options
   *
   * @param message
   * @param leftButton
   * @param rightButton
   * @param title
   */
  protected void displayPendingDeAuthDialog(String message, String leftButton, String rightButton,
      String title, final Credentials credentials,final UserToken user,final Calendar calendar) {

    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    /*
     * Two dialog buttons are "Pay Later" and "Pay Now". Pay Now finishes the login
     * and opens the app for payment. Pay Later just finishes the login.
     */
    alert.setNegativeButton(rightButton,new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int id) {
        launchBillPay(credentials, user, calendar);
      }
    });

    // Whatever the labels are, the negative slot always leads to launchBillPay and the positive
    // slot to doFinishLogin; the caller passes the pay-now label as rightButton.
    alert.setPositiveButton(leftButton,new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int id) {
          doFinishLogin(credentials, user, calendar);
      }
    });

    alert.setTitle(title);
    alert.setMessage(message);

    alert.setIcon(android.R.drawable.ic_dialog_alert);
    AlertDialog dialog_card = alert.create();
    dialog_card.show();
  }
  
  /**
   * One-button warning whose only action completes the login, so the user acknowledges the account
   * status before MainActivity opens.
   */
  protected void displayWarningDialog(String message, String buttonTitle, String title,
      final Credentials credentials, final UserToken user, final Calendar calendar) {

    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setNegativeButton(buttonTitle, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            doFinishLogin(credentials, user, calendar);
        }
    });

    alert.setTitle(title);
    alert.setMessage(message);

    alert.setIcon(android.R.drawable.ic_dialog_alert);
    AlertDialog dialog_card = alert.create();
    dialog_card.show();
  }

  /**
   * Common end of every successful login that is not pay now; it follows the same order as
   * launchBillPay and opens MainActivity with pay-now off.
   */
  private void doFinishLogin(
    final Credentials credentials,
    final UserToken user,
    final Calendar calendar) {
    user.setUserName(userName.getText().toString().trim());

    SmartCareApp app = (SmartCareApp) getApplication();
    app.setUser(user);
    app.setLastLogin(calendar.getTimeInMillis());

    saveCredentials(credentials);

    // Attempt to register the device.
    DeviceRegistrationTask registrationTask = new DeviceRegistrationTask(this, true,
          getResources().getString(R.string.environment),
          getResources().getString(R.string.customer_id),
          getResources().getString(R.string.isolation_prefix),
          getResources().getString(R.string.application_id),
          getResources().getString(R.string.locale),
          getResources().getString(R.string.notification_url));
    registrationTask.execute();

    // Launch login context action
    ActionLauncher actionLauncher = new ActionLauncher(this, user);
    actionLauncher.launchAction("Login");
    launchApp();
  }

  /**
   * Needs userName and password to be assigned, which happens only on the form path of
   * launchLogin; both window tokens are tried so the keyboard closes whichever field holds it.
   */
  private void hideKeyboard() {
    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    mgr.hideSoftInputFromWindow(userName.getWindowToken(), 0);
    mgr.hideSoftInputFromWindow(password.getWindowToken(), 0);
  }

  /**
   * Hook for orientation-specific rendering.
   */
  private void renderForOrientation() {
    int currentOrientation = getWindowManager().getDefaultDisplay().getRotation();

    if (currentOrientation == Surface.ROTATION_0) {
    } else {
    }
  }

  /**
   * Display in pop up some information
   *
   * @param title
   * @param info
   */
  private void displayInfo(String title, String info) {
    // Informational popup whose Ok button only dismisses it; used for the save-password help text.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(info);
    builder.setIcon(android.R.drawable.ic_dialog_info);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Converts a UTC timestamp into a local MM/dd/yyyy date.
   *
   * @param utcTimestamp
   * @return
   */
  private String getDate(String utcTimestamp) {
    String localDate = "00-00-0000 00:00";

    try {
      // Input must match yyyy-MM-dd HH:mm:ss and is read as UTC; the output holds only the date in
      // the device's zone, so a late-evening UTC time can show the next day in zones east of UTC.
      // Null or unparseable input returns the fallback string.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date value = formatter.parse(utcTimestamp);

      SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
      dateFormatter.setTimeZone(TimeZone.getDefault());
      localDate = dateFormatter.format(value);

    } catch (Exception e) {
      localDate = "00-00-0000 00:00";
    }

    return localDate;
  }

  /**
   * Stored next to the terms flags in TERMS_ACCEPTED_SETTING; getFirstTimePopup reads it back,
   * with false as the default.
   */
  private void setFirstTimePopup(Boolean val) {
    SharedPreferences savedPreferences = getSharedPreferences(TERMS_ACCEPTED_SETTING,MODE_PRIVATE);
    SharedPreferences.Editor editor = savedPreferences.edit();
    editor.putBoolean(FIRST_POPUP_PREF, val);
    editor.commit();
  }

  private void setTermsAccepted(Boolean val) {
    SharedPreferences savedPreferences = getSharedPreferences(TERMS_ACCEPTED_SETTING,MODE_PRIVATE);
    SharedPreferences.Editor editor = savedPreferences.edit();
    // The key includes the version name, so acceptance covers only the running version.
    editor.putBoolean(GetEulaKey(), val);
    editor.commit();
    //If terms and conditions are accepted, report it
    if (val) {
      // Reporting happens after the flag is committed, and only when the terms are accepted.
      reportAcceptedTerms();
    }
  }

  private Boolean getTermsAccepted() {
    // A debug build whose bypass_tos resource parses as "true", ignoring case, skips the terms;
    // otherwise the stored flag decides, and it defaults to false.
    boolean bypassEula = SmartCareApp.isDebug() && Boolean.parseBoolean(getString(R.string.bypass_tos));

    SharedPreferences savedPreferences =getSharedPreferences(TERMS_ACCEPTED_SETTING,MODE_PRIVATE);
    boolean savedValue = savedPreferences.getBoolean(GetEulaKey(), false);
    return bypassEula || savedValue;
  }

  private String GetEulaKey() {
    String termsAcceptedKey = "";
    PackageInfo packageInfo = getPackageInfo();
    // For a version name V the key is "termsAccepted.V", so a build with a different version name
    // shows the dialog again.
    termsAcceptedKey = TERMS_ACCPETED_PREF + "." + packageInfo.versionName;
    return termsAcceptedKey;
  }

  /**
   * Reads the flag written by setFirstTimePopup, which is false until it is set.
   */
  private Boolean getFirstTimePopup() {
    SharedPreferences getFirstTime = getSharedPreferences(TERMS_ACCEPTED_SETTING,MODE_PRIVATE);
    boolean myPrefs = getFirstTime.getBoolean(FIRST_POPUP_PREF, false);
    return myPrefs;
  }

  /**
   * Reports that the terms and conditions were accepted.
   */
  private void reportAcceptedTerms() {
    // Uses the ActionLauncher constructor without a user, since terms are accepted before any
    // login on this screen.
    ActionLauncher actionLauncher = new ActionLauncher(this);
    actionLauncher.launchAction("Terms");
  }

  private PackageInfo getPackageInfo() {
    PackageInfo pi = null;
    try {
      // Only versionName is read from the result; on a failed lookup the error is logged and null
      // is returned.
      pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      logger.logError(String.format("Could not get package by name. Exception: %s", Log.getStackTraceString(e)));
    }
    return pi;
  }

  /**
   * Shows the terms in a WebView inside a custom dialog; accepting stores the flag and builds the
   * login screen in this same activity, while declining or pressing Back finishes it.
   */
  protected void launchDialogTerms() {

    dialog = new Dialog(this);

    dialog.setContentView(R.layout.apptermsdialog);

    dialog.getWindow().addFlags(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawableResource(R.color.helppage_buttons_color_bottom);
    dialog.setTitle(Html.fromHtml("<font color='#FFFFFF'><b>" + getResources().getString(R.string.app_terms_title) + "</font>"));

    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
        // Back closes the whole activity, not only the dialog; returning true for every key also
        // stops the dialog's default handling of any key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          finish();
          dialog.cancel();
        }
        return  true;
      }
    });

    WebView terms_condition_Text = (WebView) dialog.findViewById(R.id.terms_text_view);

    EulaScrollView scroll = (EulaScrollView) dialog.findViewById(R.id.eulascrollView);

    accept_button = (Button) dialog.findViewById(R.id.accept_terms_button);
    decline_button = (Button) dialog.findViewById(R.id.decline_terms_button);

    // The page is loaded from the app's bundled assets.
    terms_condition_Text.loadUrl("file:///android_asset/Eula.html");

    scroll.setScrollViewListener(this);

    terms_condition_Text.setWebViewClient(new WebViewClient() {
       @Override
       public void onPageFinished(WebView view, String url) {
       // When the page finishes loading, accept is made unclickable with a fixed background color
       // until onScrollChanged sees the end of the scroll view.
       accept_button.setClickable(false);
       accept_button.setBackgroundColor(Color.parseColor("#B9DD7A"));

       decline_button.setClickable(true);
       decline_button
                .setBackgroundResource(R.drawable.helppage_buttons);
        }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
          // Links inside the terms open in an external viewer; returning true keeps the WebView on
          // the terms page.
          if (url != null)
            {
            String formattedUrl = url.trim();
            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            i.setData(Uri.parse(formattedUrl));
            startActivity(i);
            }
            return  true;
        }

    });

    accept_button.setText("Accept");
    accept_button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // Stores the per-version flag, then builds the login form in place; onCreate does not run
        // again.
        setTermsAccepted(true);
        dialog.cancel();
        launchLogin();

      }
    });

    decline_button.setText("Decline");
    decline_button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v)
      {
        // Finishing the activity and then cancelling the dialog closes both without showing the
        // login form.
        finish();
        dialog.cancel();

      }
    });

    dialog.show();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Back from the login screen finishes the activity instead of using the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {

      finish();

      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onScrollChanged(EulaScrollView v, int l, int t, int oldl, int oldt) {

    // We take the last child in the scrollview
    View view = (View) v.getChildAt(v.getChildCount() - 1);

    // diff is how far the content extends below the visible area. Example: child bottom 2000, view
    // height 800 and scrollY 1200 give 0, so the buttons unlock; scrollY 1100 gives 100 and
    // nothing changes.
    int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

    // Once unlocked, the buttons stay unlocked; scrolling back up does not lock them again.
    if (diff <= 0) {
      accept_button.setClickable(true);
      accept_button.setBackgroundResource(R.drawable.login_button);

      decline_button.setClickable(true);
      decline_button.setBackgroundResource(R.drawable.helppage_buttons);

    }

  }

  /**
   * Runs authentication off the UI thread and hands the Credentials and UserToken back through
   * tokenHandler, where every outcome is decided.
   */
  class LoginTask extends AsyncTask<Void, Void, Void> {

    private final Calendar calendar;
    private final Button loginButton;

    public LoginTask(Calendar calendar, Button loginButton) {
      this.calendar = calendar;
      this.loginButton = loginButton;
    }

    /**
     * Created when the task is constructed, so it runs on the looper of the thread that called
     * login, the UI thread, where dialogs and views may be touched.
     */
    final Handler tokenHandler = new Handler() {

      public void handleMessage(Message message) {
        Bundle bundle = message.getData();
        // Results are keyed by class name, matching the keys doInBackground uses.
        Serializable credentialsResult = bundle.getSerializable(Credentials.class.getName());
        Serializable tokenResult = bundle.getSerializable(UserToken.class.getName());

        // doInBackground always puts credentials, so this check passes; a null token means
        // authenticate threw or returned null.
        if (credentialsResult != null) {
          final Credentials credentials = (Credentials) credentialsResult;

          UserToken retrievedUser = null;

          if (tokenResult != null) {
            retrievedUser = (UserToken) tokenResult;
          }

          // No token: authentication could not be completed.
          if (retrievedUser == null) {
            try {
              // Generic failure: the button is restored and a single-button error dialog is shown;
              // any exception here is only logged.
              loginButton.setEnabled(true);
              loginButton.setText(getResources().getString(R.string.login));
              displayErrorDialog(getResources().getString(R.string.login_fail_error));

            } catch (Exception exception) {
              logger.logError(String.format("Login error. Exception: %s", Log.getStackTraceString(exception)));
            }
          } else if (!retrievedUser.hasValue()) {
            // A token without a value is a rejected login, and its additional values carry the
            // reason; the password field is cleared before the dialog opens.
            try {
              loginButton.setEnabled(true);
              loginButton.setText(getResources().getString(R.string.login));
              password.setText("");

              // Defaults used when the values follow no known layout or reason; with both buttons
              // null the dialog shows a single OK.
              String errorTypeTitle = getResources().getString(R.string.login_fail_title_invalid);
              String errorMessage =
                getResources().getString(R.string.login_fail_invalid);
              String actionButtonLeft = null;
              String actionButtonRight = null;

              if(retrievedUser.getAdditionalValues() != null &&
                  retrievedUser.getAdditionalValues().length > 0) {
                //Get error message.
                String version = retrievedUser.getAdditionalValues()[0];

                // Version 1 failures need exactly two entries, ["1", reason]; any other length
                // keeps the defaults.
                if (version.equals("1") &&
                    retrievedUser.getAdditionalValues().length == 2) {
                  String loginErrorType = retrievedUser.getAdditionalValues()[1];


                  if (loginErrorType.equalsIgnoreCase(LOGIN_FAIL_REASON_NOT_SINGLE_ACCOUNT)) {
                    errorTypeTitle = getResources().
                        getString(R.string.login_fail_title_not_single_account);
                    errorMessage = getResources().
                        getString(R.string.login_fail_not_single_account);

                    actionButtonLeft = getResources().
                        getString(R.string.help_login_button_label);
                    actionButtonRight = getResources().getString(R.string.try_again);

                  } else if (loginErrorType.equalsIgnoreCase(LOGIN_FAIL_REASON_INVALID)) {
                    errorTypeTitle = getResources().getString(R.string.login_fail_title_invalid);
                    errorMessage = getResources().
                        getString(R.string.login_fail_invalid);

                    actionButtonLeft = getResources().
                        getString(R.string.help_login_button_label);
                    actionButtonRight = getResources().getString(R.string.try_again);

                  } else if (loginErrorType.equalsIgnoreCase(LOGIN_FAIL_REASON_ERROR)) {
                    errorTypeTitle = getResources().
                        getString(R.string.login_fail_title_error);
                    errorMessage = getResources().
                        getString(R.string.login_fail_error);

                    actionButtonLeft = getResources().
                        getString(R.string.help_login_button_label);
                    actionButtonRight = getResources().getString(R.string.try_again);

                  } else if (loginErrorType.equalsIgnoreCase(LOGIN_FAIL_REASON_NOT_RESIDENTIAL)) {
                    errorTypeTitle = getResources().
                        getString(R.string.login_fail_title_not_residential);
                    errorMessage = getResources().
                        getString(R.string.login_fail_not_residential);

                    actionButtonLeft = getResources().
                        getString(R.string.help_login_button_label);
                    actionButtonRight = getResources().getString(R.string.try_again);

                  }

                } else if (version.equals(ADDITIONAL_VALUES_VERSION) &&
                    retrievedUser.getAdditionalValues().length == 3) {
                  // Version 2 failures need exactly three entries: version, reason and
                  // comma-separated key:value attributes. Example: ["2", "Invalid",
                  // "AttemptsRemaining:1"] gives a map with AttemptsRemaining=1.
                  String loginErrorType = retrievedUser.getAdditionalValues()[1];
                  Map<String, String> additionalValuesError = new HashMap<String, String>();

                  // A comma-separated entry without a ':' is skipped. Anything after a second ':'
                  // is dropped by taking element[1].
                  if(retrievedUser.getAdditionalValues()[2].length() != 0) {
                    String[] attribute = retrievedUser.getAdditionalValues()[2].split(",");
                    String[] element;

                    for (int i=0; i<attribute.length; i++) {
                      element = attribute[i].split(":");
                      if (element.length > 1) {
                        additionalValuesError.put(element[0], element[1]);
                      }
                    }
                  }


                  if (loginErrorType.equalsIgnoreCase(LOGIN_FAIL_REASON_INVALID)) {
                    // Starts at 100, so a missing or non-numeric count falls to the regular
                    // invalid message; only exactly 1 picks the one-remaining text. For example,
                    // AttemptsRemaining:2 keeps the regular text.
                    int attemptsRemaining = 100;

                    // Check if get attempt remaining value.
                    if(additionalValuesError.size() > 0) {
                      if(additionalValuesError.
                          containsKey(LOGIN_ADDITIONAL_KEY_ATTEMPTS_REMAINING)) {
                        try {
                          attemptsRemaining = Integer.
                          parseInt(
                           additionalValuesError.get(
                              LOGIN_ADDITIONAL_KEY_ATTEMPTS_REMAINING));
                        } catch(NumberFormatException exception) {
                          logger.logError(String.format("Login error. Could not read additional values. AdditionalValues: %s, Exception: %s",
                              retrievedUser.getAdditionalValues()[2], Log.getStackTraceString(exception)));
                        }
                      }
                    }

                    if (attemptsRemaining == 1) {
                      errorTypeTitle = getResources().
                          getString(R.string.login_fail_title_invalid_one_remaining);
                      errorMessage = getResources().
                          getString(R.string.login_fail_invalid_one_remaining);

                      actionButtonLeft = getResources().
                          getString(R.string.help_login_button_label);
                      actionButtonRight = getResources().getString(R.string.try_again);

                    } else {
                      errorTypeTitle = getResources().getString(R.string.login_fail_title_invalid);
                      errorMessage = getResources().
                        getString(R.string.login_fail_invalid);

                    actionButtonLeft = getResources().
                        getString(R.string.help_login_button_label);
                    actionButtonRight = getResources().getString(R.string.try_again);
                    }

                  } else if (loginErrorType.equalsIgnoreCase(LOGIN_FAIL_REASON_ERROR)) {
                    errorTypeTitle = getResources().
                        getString(R.string.login_fail_title_error);
                    errorMessage = getResources().
                        getString(R.string.login_fail_error);

                    // In version 2, Error, NotSingleAccount and NotResidentialAccount give a
                    // single OK dismiss button, unlike their version 1 forms, which offer help and
                    // try again.
                    actionButtonLeft = getResources().
                        getString(R.string.button_ok);
                    actionButtonRight = null;

                  } else if (loginErrorType.equalsIgnoreCase(LOGIN_FAIL_REASON_PAVED)) {
                    errorTypeTitle = getResources().
                        getString(R.string.login_fail_title_paved);
                    errorMessage = getResources().
                        getString(R.string.login_fail_paved);

                    // Paved and ExpiredPassword offer a help button that opens HelpPageActivity
                    // plus a dismiss button labelled OK.
                    actionButtonLeft = getResources().
                        getString(R.string.help_login_button_label);
                    actionButtonRight = getResources().
                        getString(R.string.button_ok);

                  } else if (loginErrorType.equalsIgnoreCase(LOGIN_FAIL_REASON_LOCKED)) {
                    errorTypeTitle = getResources().
                        getString(R.string.login_fail_title_locked);
                    errorMessage = getResources().
                        getString(R.string.login_fail_locked);

                    actionButtonLeft = getResources().
                        getString(R.string.button_ok);
                    actionButtonRight = null;

                  } else if (loginErrorType.
                      equalsIgnoreCase(LOGIN_FAIL_REASON_EXPIRED_PASSWORD)) {
                    errorTypeTitle = getResources().
                        getString(R.string.login_fail_title_expired_password);
                    errorMessage = getResources().
                        getString(R.string.login_fail_expired_password);

                    actionButtonLeft = getResources().
                        getString(R.string.help_login_button_label);
                    actionButtonRight = getResources().
                        getString(R.string.button_ok);

                  } else if (loginErrorType.
                      equalsIgnoreCase(LOGIN_FAIL_REASON_NOT_SINGLE_ACCOUNT)) {
                    errorTypeTitle = getResources().
                        getString(R.string.login_fail_title_not_single_account);
                    errorMessage = getResources().
                        getString(R.string.login_fail_not_single_account);

                    actionButtonLeft = getResources().
                        getString(R.string.button_ok);
                    actionButtonRight = null;
                  } else if (loginErrorType.
                      equalsIgnoreCase(LOGIN_FAIL_REASON_NOT_RESIDENTIAL)) {
                    errorTypeTitle = getResources().
                        getString(R.string.login_fail_title_not_residential);
                    errorMessage = getResources().
                        getString(R.string.login_fail_not_residential);

                    actionButtonLeft = getResources().
                        getString(R.string.button_ok);
                    actionButtonRight = null;
                  }
                }

                // An unknown reason arrives here with the defaults: the invalid-login text and a
                // single OK button.
                displayErrorDialog(errorMessage,
                    actionButtonLeft,
                    actionButtonRight,
                    errorTypeTitle);
              } else {
                // With no additional values at all, the generic error is shown with help and
                // try-again buttons.
                displayErrorDialog(getResources().getString(R.string.login_fail_error),
                    getResources().getString(R.string.help_login_button_label),
                    getResources().getString(R.string.try_again),
                    getResources().getString(R.string.login_fail_title_error));
              }

            } catch (Exception exception) {
              // An exception while building the dialog is only logged; the button was already
              // turned back on at the start of this branch.
              logger.logError(String.format("Login error. Exception: %s",
                  Log.getStackTraceString(exception)));
            }
          } else {
            // Success path: loginType and accountStatusType stay Unknown unless the values follow
            // a known layout, and an Unknown status shows no warning.
            String loginType = LOGIN_ID_TYPE_UNKNOWN;
            String accountStatusType = ACCOUNT_STATUS_UNKNOWN;
            Map<String, String> additionalValues = new HashMap<String, String>();
            Boolean warningDisplayed = false;

            if(retrievedUser.getAdditionalValues() != null &&
                retrievedUser.getAdditionalValues().length > 0) {
              String version = retrievedUser.getAdditionalValues()[0];

              // Version 1 success needs exactly three entries: version, login type and account
              // status.
              if (version.equals("1") &&
                  retrievedUser.getAdditionalValues().length == 3) {
                loginType = retrievedUser.getAdditionalValues()[1];
                accountStatusType = retrievedUser.getAdditionalValues()[2];

              } else if (version.equals(ADDITIONAL_VALUES_VERSION) &&
                  retrievedUser.getAdditionalValues().length >= 4) {
                // Version 2 needs at least four entries; the fourth holds '|'-separated key:value
                // pairs, and any entries after it are ignored.
                loginType = retrievedUser.getAdditionalValues()[1];
                accountStatusType = retrievedUser.getAdditionalValues()[2];
                String[] attribute = retrievedUser.getAdditionalValues()[3].split("\\|");
                String[] element;

                for (int i=0; i<attribute.length; i++) {
                  element = attribute[i].split(":");
                 // Only pairs with exactly one ':' are kept, so a value that itself contains ':'
                 // drops the whole pair. Example: "isPreDeAuth:true|deAuthBalanceDue:45.00" gives
                 // both keys.
                 if(element.length == 2) {
                   additionalValues.put(element[0], element[1]);
                 }
                }
              }

              // Check if need to display disconnect warning.
              if (accountStatusType.equalsIgnoreCase(ACCOUNT_STATUS_TYPE_ACTIVE)) {
                // The pending-deauthorization dialog needs status Active, isPreDeAuth equal to
                // "true" ignoring case, and a Primary login; any other Active login finishes
                // directly.
                String value = additionalValues.get("isPreDeAuth");
                if(value != null) {
                  if(value.equalsIgnoreCase("true")) {
                    if (loginType.equalsIgnoreCase(LOGIN_ID_TYPE_PRIMARY)) {
                       // The balance gets a "$" prefix and is formatted with the start date into
                       // the resource message, in that argument order.
                       String deAuthBalanceDue = "$"  + additionalValues.get("deAuthBalanceDue");
                       String deAuthStartDate = additionalValues.get("deAuthStartDate");
                       String messageFormat = getResources().getString(R.string.login_pending_deauth_from_past_due);
                       String formattedStr = String.format( messageFormat, deAuthBalanceDue, deAuthStartDate );


                       // Setting the flag hands login completion to the dialog buttons instead of
                       // the final check below.
                       warningDisplayed = true;
                       displayPendingDeAuthDialog(
                          formattedStr,
                          getResources().getString(R.string.button_pay_later),
                          getResources().getString(R.string.button_pay_now),
                          getResources().getString(R.string.login_pending_deauth_from_past_due_title),
                              credentials,
                              retrievedUser,
                              calendar);
                    }
                  }
                }

              }

              // The status checks compare one value against different constants, so at most one
              // warning dialog opens per login.
              if (accountStatusType.
                      equalsIgnoreCase(ACCOUNT_STATUS_DISCONNECT_NONPAY)) {

                // Primary gets the primary nonpay text; Secondary and Unknown login types both get
                // the secondary text.
                if (loginType.equalsIgnoreCase(LOGIN_ID_TYPE_PRIMARY)) {
                  warningDisplayed = true;
                  displayWarningDialog(
                      getResources().getString(R.string.login_disconnect_nonpay_primary),
                      getResources().getString(R.string.button_ok),
                      getResources().getString(R.string.login_disconnect_title_nonpay_primary),
                      credentials,
                      retrievedUser,
                      calendar);
                } else {
                  warningDisplayed = true;
                  displayWarningDialog(
                      getResources().getString(R.string.login_disconnect_nonpay_secondary),
                      getResources().getString(R.string.button_ok),
                      getResources().getString(R.string.login_disconnect_title_nonpay_secondary),
                      credentials,
                      retrievedUser,
                      calendar);
                }

              } else if (accountStatusType.equalsIgnoreCase(ACCOUNT_STATUS_DISCONNECT_OTHER)) {
                  warningDisplayed = true;
                  displayWarningDialog(
                      getResources().getString(R.string.login_disconnect_other),
                      getResources().getString(R.string.button_ok),
                      getResources().getString(R.string.login_disconnect_title_other),
                      credentials,
                      retrievedUser,
                      calendar);
              }

            }

            // When no dialog opened, the login finishes at once; otherwise a dialog button later
            // calls doFinishLogin or launchBillPay.
            if (!warningDisplayed) {
              doFinishLogin(credentials, retrievedUser, calendar);
            }
          }
        }
      }
    };

    @Override
    protected Void doInBackground(Void... params) {
      // The username is trimmed, but the password is sent exactly as typed; "2" is passed to
      // Credentials as given.
      final Credentials credentials = new Credentials(userName.getText().toString().trim(),
          password.getText().toString(), "2");

      UserToken user = null;

      // Any exception from authenticate is swallowed and leaves user null, which the handler
      // treats as a generic failure.
      try {
        user = AuthHelper.authenticate(LoginActivity.this,
            environmentUtil.getUrl(R.string.authentication_url),
            credentials);
      } catch (Exception exception) {
      }

      final Bundle bundle = new Bundle();
      bundle.putSerializable(Credentials.class.getName(), credentials);
      bundle.putSerializable(UserToken.class.getName(), user);
      // Results go through a Message so the handler processes them on the thread its looper
      // belongs to; the task itself returns null.
      final Message message = new Message();
      message.setData(bundle);
      tokenHandler.sendMessage(message);

      return null;
    }
  }
}
