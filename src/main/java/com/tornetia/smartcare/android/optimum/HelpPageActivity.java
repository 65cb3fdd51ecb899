package com.tornetia.smartcare.android.optimum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.t3.helpers.EnvironmentUtility;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * This is the HelpPage Screen and it will provide an option for user for 
 * creating and account, resetting password or retrieving the ID. 
 *
 */
public class HelpPageActivity extends Activity {
	private final String TAG = LoggingUtility.getTagFromObject(this);
	/**
	 * Relies on declaration order: TAG is initialised first, so the logger gets a non-null tag.
	 */
	private LoggingUtility logger = new LoggingUtility(TAG);
	
	private static final String CHARSET_NAME = "UTF-8";

	private EnvironmentUtility environmentUtil;
	
	// The puprose of this textview is to just show some help text to the user. 
	private TextView textHelpPage;
	
	private Button button_continue;
	private Button button_back;
	private TextView info_disc_text;
	
	/**
	 * Method called when a page is created. 
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		String environment = getResources().getString(R.string.environment);
		String customerId = getResources().getString(R.string.customer_id);
		String isolationPrefix = getResources().getString(R.string.isolation_prefix);
		environmentUtil = new EnvironmentUtility(this, environment, customerId, isolationPrefix);

		TextView id_relative_textView = (TextView) findViewById(R.id.help_relative_textView1);

		textHelpPage = (TextView) findViewById(R.id.helpPageContent);

		// Set the style of the textView
		id_relative_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		id_relative_textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);

		// Set the text for the the user
		textHelpPage.setText(R.string.help_page_text);

	}
	
	/**
	 * Invoked when the user wants to create an account.
	 */
	public void createAccount(View v) {
		
		// Must run before the listeners below. It assigns button_continue and button_back from the
		// newly inflated layout, and both are null until the first call.
		setContentViewForDialogMessage(R.string.create_account_string);
		
		// If the use confirms to create an account, send him to the account -svc url
		button_continue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Only the query values are URL-encoded; the base URL from environmentUtil
					// goes in as is. Every Java platform must support UTF-8, so the catch below
					// should not fire. If it did, no browser opens and this screen stays.
					String createAccountUrl = String.format("%s/create-account?applicationId=%s&customerId=%s",
							environmentUtil.getUrl(R.string.account_service_url),
							URLEncoder.encode(getResources().getString(R.string.application_id), CHARSET_NAME),
							URLEncoder.encode(getResources().getString(R.string.customer_id), CHARSET_NAME));
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl));
					startActivity(browserIntent);
					// The browser is started first, then this activity closes so Back does not
					// return to the dialog. finishFromChild defaults to finish().
					finishFromChild(getParent());
				}  catch (UnsupportedEncodingException e) {
					logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
				}
			}
		});
		
		// If the user wants to go back, just reset the page and it will display the original help page
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Calling onCreate again re-inflates the help layout and rebuilds environmentUtil.
				// Null is accepted because the bundle is only passed on to super. The button
				// fields keep pointing at the old dialog views until the next dialog is shown.
				onCreate(null);
			}
		});
		
	}
	
	/**
	 * Invoked when users wants to reset password.
	 */
	public void resetPassword(View v) {

		setContentViewForDialogMessage(R.string.reset_pswd_string);
		
		// If the user wants to reset the password, let him go the the actual reset password screen 
		button_continue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String resetPasswordUrl = String.format("%s/reset-password?applicationId=%s&customerId=%s",
							environmentUtil.getUrl(R.string.account_service_url),
							URLEncoder.encode(getResources().getString(R.string.application_id), CHARSET_NAME),
							URLEncoder.encode(getResources().getString(R.string.customer_id), CHARSET_NAME));
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resetPasswordUrl));
					startActivity(browserIntent);
					finishFromChild(getParent());
				}  catch (UnsupportedEncodingException e) {
					logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
				}
			}
		});
		
		// If the user wants to go back, set the original help screen layout 
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCreate(null);
			}
		});
	}
	
	/**
	 * Invoked when user wants to recollect his ID. 
	 */
	public void remindId(View v) {

		setContentViewForDialogMessage(R.string.remind_id_string);
		
		// If the user wants to remid his ID, let him go the the actual resetting page
		button_continue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String remindIdUrl = String.format("%s/remind-id?applicationId=%s&customerId=%s",
							environmentUtil.getUrl(R.string.account_service_url),
							URLEncoder.encode(getResources().getString(R.string.application_id), CHARSET_NAME),
							URLEncoder.encode(getResources().getString(R.string.customer_id), CHARSET_NAME));
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(remindIdUrl));
					startActivity(browserIntent);
					finishFromChild(getParent());
				}  catch (UnsupportedEncodingException e) {
					logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
				}			}
		});
		
		// If the user wants to go back, set the original help screen layout 
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCreate(null);
			}
		});
	}

	/**
	 * Close the current activity 
	 */
	public void finish(View v) {
		// The View parameter gives this the signature of a view click handler; the argument itself
		// is ignored.
		finish();
	}
	
	/**
	 * Based on the resource Id of the string, display the corresponding layout and the message. 
	 */
	public void setContentViewForDialogMessage(int resourceId) {
		
		// This replaces the whole content view, so textHelpPage still refers to a view that is no
		// longer on screen.
		setContentView(R.layout.help_display_message);

		TextView get_help_relative_textView = (TextView) findViewById(R.id.get_help_relative_textView1);

		// Set the style of the textView
		get_help_relative_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		get_help_relative_textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);

		// Two buttons in the screen. 
		button_continue = (Button) findViewById(R.id.get_help_continue_button);
		button_back = (Button) findViewById(R.id.get_help_button1);
		
		// Text box that has the message to the user
		info_disc_text = (TextView) findViewById(R.id.get_help_display_editText1);
		info_disc_text.setText(resourceId);
	}
};
