package com.tornetia.smartcare.android.widgets.models;

import java.io.Serializable;

/**
 * Class representing supported location units.
 */
public final class Unit implements Serializable {

	/**
	 * Units are plain strings, such as "Miles", so LocationData.Units can hold them directly.
	 */
	private static final long serialVersionUID = 1844176482564348547L;
	
	/**
	Distance in kilometers.
	*/
	public static final String Kilometers = "Kilometers";

	/**
	Distance in miles.
	*/
	public static final String Miles = "Miles";
	
	/**
	 * Private constructor used to prohibit Unit instantiation.
	 */
	private Unit() {
	}
}
