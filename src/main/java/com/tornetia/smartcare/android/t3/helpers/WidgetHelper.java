/*
 * Wraps the variables map carried as a serializable extra on a widget intent and answers lookups
 * on it. A null intent or a missing extra gives an empty map, so the getters return null or false
 * instead of failing.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class WidgetHelper {
	private final Map<String, String> variables;

	@SuppressWarnings("unchecked")
	public WidgetHelper(Intent widgetIntent) {
		if (widgetIntent == null) {
			this.variables = new HashMap<String, String>();
		} else {
			Serializable serial = widgetIntent.getSerializableExtra("com.tornetia.smartcare.android.t3.action_variables");
			if (serial != null) {
				// The extra is cast unchecked to a string map, and the helper keeps that same
				// instance.
				this.variables = (Map<String, String>)serial;
			} else {
				this.variables = new HashMap<String, String>();
			}
		}
	}

	public boolean contains(String name) {
		return variables.containsKey(name);
	}

	/**
	 * Returns the internal map itself, so changes made by callers are seen by this helper.
	 */
	public Map<String, String> getVariablesAndConstants() {
		return variables;
	}

	public String getUrl() {
		if (!variables.containsKey("s_url")) {
			return null;
		}

		return variables.get("s_url");
	}

	public String getTitleString() {
		return getVariableOrConstant("title");
	}

	public boolean getLaunchFromNotifications() {
		if (!variables.containsKey("s_launchNotifications")) {
			return false;
		}

		// True only for the exact lowercase string true.
		return variables.get("s_launchNotifications").equals("true");
	}

	public Class<?> getSettingsClass() {
		if (!variables.containsKey("settingsResource")) {
			return null;
		}

		// The class is looked up by the name stored under settingsResource.
		return ClassHelper.getClassByName(variables.get("settingsResource"));
	}

	public String getVariableOrConstant(String name) {
		if (!variables.containsKey(name)) {
			return null;
		}

		return variables.get(name);
	}
}
