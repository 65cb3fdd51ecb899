package com.tornetia.smartcare.android.t3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;

/**
 * Opens the URL carried by a widget intent in an external viewer and then
 * finishes immediately without a transition animation.
 */
public class IntentLauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WidgetHelper helper = new WidgetHelper(getIntent());
		String url = helper.getUrl();
		// With a blank or missing URL, or one no installed app can view, nothing is launched, but
		// the activity still finishes.
		if (url != null && url.trim().length() > 0) {
			Intent intentToLaunch = new Intent(Intent.ACTION_VIEW);
			intentToLaunch.setData(Uri.parse(url));
			// NEW_TASK makes the viewer start in its own task.
			intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intentToLaunch);
			} catch (ActivityNotFoundException e) {
			}
		}

		finish();
		overridePendingTransition(0, 0);
	}

}
