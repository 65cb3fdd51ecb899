/*
 * Inherits everything from DrawerBrowserActivity and overrides only usesDrawer, which returns
 * false.
 */
package com.tornetia.smartcare.android.widgets;

/**
 * The browser widget with its header bar but without the slide-out drawer. Back at the first page
 * finishes it, returning to the caller (request code ActionLauncher.BROWSER_RESULT_CODE).
 */
public class BrowserActivity extends DrawerBrowserActivity {

	@Override
	protected boolean usesDrawer() {
		return false;
	}
}
