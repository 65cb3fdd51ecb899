package com.tornetia.smartcare.android.widgets.models;

import java.io.Serializable;

/**
 * JSON parseable representation of a set of location coordinates records.
 */
public class LocationCoordinates implements Serializable {
	
	/**
	 * The value only needs to stay stable for this class; changing it breaks deserialization of
	 * earlier instances.
	 */
	private static final long serialVersionUID = -904897704959977782L;

	/**
	 * Initial offset into larger record set
	 */
	public int Offset;

	/**
	 * Latitude of this set of locations
	 */
	public double Latitude;

	/**
	 * Longitude of this set of locations
	 */
	public double Longitude;

}
