/*
 * Loads the touch map behind the drawer menu and pulls the top-level menu items from it.
 * getTouchmap first builds the offline map as a fallback, then replaces it with the cached
 * serialized map from shared preferences when that cache was saved for the same URL and
 * environment within the past day. The result sits in a static field shared by every instance,
 * which getItems and hasChildItems read, so getTouchmap has to run first.
 */
package com.tornetia.smartcare.android.drawerwidgets;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornetia.smartcare.android.t3.helpers.JavaScriptSerializer;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.TouchMapHelper;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.ServiceItem;
import com.tornetia.smartcare.android.t3.models.TouchMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DrawerTouchMapHelper {

	public interface ErrorHandlers {
		void displayFatal(String message);
	}
	
	private Context context;
	/**
	 * Static, so a map loaded by one instance is seen by all, and it keeps its earlier value if
	 * getTouchmap fails before assigning it.
	 */
	protected static TouchMap touchMap;
	private ErrorHandlers errorHandlers;
	
	public DrawerTouchMapHelper(Context context, ErrorHandlers errorHandlers) {
		this.context = context;
		this.errorHandlers = errorHandlers;
	}
	
	/**
	 * Exceptions outside the deserialize step are swallowed, and whatever touchMap then holds is
	 * returned, which may be an earlier map or null.
	 */
	public TouchMap getTouchmap() {
		IntentData settings = SettingsHelper.get(context);	
		try {
			SharedPreferences prefs = context.getSharedPreferences("t3touchmap", Context.MODE_PRIVATE); 
			String previousTouchMap = prefs.getString("com.tornetia.smartcare.android.t3.touchmap", null);
			String previousUrl = prefs.getString("com.tornetia.smartcare.android.t3.touchmap.url", null);
			String previousEnvironment = prefs.getString("com.tornetia.smartcare.android.t3.touchmap.environment", "");
			long previousUpdated = prefs.getLong("com.tornetia.smartcare.android.t3.touchmap.updated", 0);
			
			// grab the offline touch map from the TouchMapHelper to fall back to
			TimeZone tz = TimeZone.getTimeZone("UTC");
			settings.setOfflineTouchMap(previousTouchMap);
			touchMap = TouchMapHelper.getOfflineTouchMap(settings);

			// If we have one from cache
			if (previousTouchMap != null && previousUrl != null && previousUrl.equals(settings.getUrl()) && previousEnvironment.equals(settings.getContext().getEnvironment()) && previousUpdated > 0) {
				// make sure it is less than one day old...
				Calendar cal = Calendar.getInstance(tz);
				cal.add(Calendar.DAY_OF_MONTH, -1);
				Date cacheDate = new Date(previousUpdated);
				if (cacheDate.after(cal.getTime())) {
					try {
						// On failure touchMap keeps the offline fallback and the fatal message is
						// shown.
						touchMap = deserializeTouchMap(previousTouchMap);
					} catch (Exception ex) {
						// using offline - pass along the error message
						errorHandlers.displayFatal("An unexpected response was received from the SmartCare services. Make sure you are on a network with public internet access.");
					}
				} 
			}
		} catch (Exception e) {
			// do nothing...
		}
		return touchMap;
	}
	
	private TouchMap deserializeTouchMap(String result) {
		JavaScriptSerializer jss = new JavaScriptSerializer();
		return jss.deserialize(TouchMap.class, result);
	}
	
	/**
	 * Keeps items with an Action and no Parent, in map order, and sets IsGroup on those that
	 * another item names as its Parent; the flag is written onto the shared item objects.
	 */
	public ArrayList<ServiceItem> getItems(){
		// Load main menu
		ArrayList<ServiceItem> items = new ArrayList<ServiceItem>();
		for(ServiceItem item : touchMap.ServiceItems) {
			if(item != null && item.Action != null && item.Parent == null) {
				if (hasChildItems(item)) {
					item.IsGroup = true;
				}
				
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * Returns true at the first item whose Parent equals this item's Action; an item without an
	 * Action is never a group.
	 */
	private boolean hasChildItems(ServiceItem item) {
		boolean hasChild = false;
		if (item != null && item.Action != null) {
			for(ServiceItem childItem : touchMap.ServiceItems) {
				if(childItem != null && childItem.Parent != null) {
					if (childItem.Parent.equals(item.Action)) {
						return true;
					}
				}
			}
		}

		return hasChild;
	}
}
