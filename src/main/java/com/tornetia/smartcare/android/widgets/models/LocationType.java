package com.tornetia.smartcare.android.widgets.models;

import java.io.Serializable;

/**
 * Class representing supported location types.
 */
public final class LocationType implements Serializable {
	
	/**
	 * The types are plain strings rather than an enum, so Location.Type and LocationData.Type can
	 * hold them directly as parsed JSON text.
	 */
	private static final long serialVersionUID = 905861499865399375L;
	
	/**
	All type of locations
	*/
	public static final String All = "All";

	/**
	Represents a retail store.
	*/
	public static final String RetailStore = "RetailStore";
	
	/**
	Represents a service center.
	*/
	public static final String ServiceCenter = "ServiceCenter";
	
	/**
	Represents a payment center.
	*/
	public static final String PaymentCenter = "PaymentCenter";

	/**
	Represents a WiFi Hotspot.
	*/
	public static final String WiFiHotspot = "WiFiHotspot";

	/**
	 * Private constructor used to prohibit LocationType instantiation.
	 */
	private LocationType() {
	}

}
