/*
 * Reads the offline touch map stored as JSON in the intent settings and derives the set of actions
 * its service items can trigger. getOfflineActions goes through getOfflineTouchMap, so it too
 * rejects null settings with IllegalArgumentException.
 */
package com.tornetia.smartcare.android.t3.helpers;

import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.ServiceItem;
import com.tornetia.smartcare.android.t3.models.TouchMap;

import java.util.HashSet;
import java.util.Set;

public class TouchMapHelper {
	private TouchMapHelper() {}

	public static TouchMap getOfflineTouchMap(IntentData settings) {
		if (settings == null) {
			throw new IllegalArgumentException("settings is null");
		}

		String touchMapAsJSON = settings.getOfflineTouchMap();
		JavaScriptSerializer serializer = new JavaScriptSerializer();
		return serializer.deserialize(TouchMap.class, touchMapAsJSON);
	}

	public static Set<String> getOfflineActions(IntentData settings) {
		TouchMap offlineMap = getOfflineTouchMap(settings);

		Set<String> actions = new HashSet<String>();
		for (ServiceItem item : offlineMap.ServiceItems) {
			if (item == null) {
				continue;
			}

			// Null items and blank actions are skipped; the kept actions are stored untrimmed, and
			// the set drops duplicates.
			if (item.Action == null || item.Action.trim().length() == 0) {
				continue;
			}

			actions.add(item.Action);
		}

		return actions;
	}
}
