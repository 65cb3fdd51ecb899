/*
 * Picks UI components by platform level. Above Gingerbread MR1 (API 10), the dialog builder uses
 * the Holo light theme and a real AVLoadingIndicatorView in the given color is returned. On older
 * levels a default-themed builder and an AVNullView are returned, and the color is not passed on.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.tornetia.smartcare.android.progressindicator.AVLoadingIndicatorView;
import com.tornetia.smartcare.android.t3.views.AVNullView;

public class Utilities {
	public static AlertDialog.Builder getDialogBuilder(Context context) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			return new AlertDialog.Builder(context);
		}
	}
	
	public static AVLoadingIndicatorView getAVLoadingIndicatorView(Context context, int color){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			return new AVLoadingIndicatorView(context, color);
		} else {
			return new AVNullView(context);
		}
	}
}
