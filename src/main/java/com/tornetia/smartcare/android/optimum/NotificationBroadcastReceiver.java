package com.tornetia.smartcare.android.optimum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* The broadcast receiver to handle opened Urban Airship notifications
* and start MainActivity with the notification's t3 url.
* */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Extra keys and the reserved value are shared with MainActivity, which reads them.
	 */
	public static final String NOTIFICATION_T3_URL = "com.tornetia.smartcare.android.t3.notification_url";
	public static final String NOTIFICATION_BAR_VALUE = "t3://reserved/NOTIFICATION_BAR";
	public static final String LAUNCHED_BY_NOTIFICATION = "com.tornetia.smartcare.android.t3.notification.launched_by";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only opened notifications start the app; every other action is ignored.
		if(intent.getAction().equals("com.urbanairship.push.NOTIFICATION_OPENED")) {	
			launchApp(context, intent);
		}
	}

	private void launchApp(Context context, Intent intent) {
		String t3Value;
		
		Intent launchIntent = new Intent(context, MainActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NO_ANIMATION);
		launchIntent.putExtra(LAUNCHED_BY_NOTIFICATION, true);

		// t3Value if it is not empty then pick it
		// otherwise goto NotificationBar.
		t3Value = intent.getStringExtra("t3Url");
		// A blank URL falls back to the reserved bar value, so the extra is never empty.
		if ((t3Value != null) && (t3Value.trim().length() > 0)) {
			launchIntent.putExtra(NOTIFICATION_T3_URL, t3Value.trim());
		} else {
			launchIntent.putExtra(NOTIFICATION_T3_URL, NOTIFICATION_BAR_VALUE);
		}

		context.startActivity(launchIntent);
	}

}
