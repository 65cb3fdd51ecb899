package com.tornetia.smartcare.android.widgets.models;

import java.io.Serializable;

/**
 * JSON parseable representation of a set of location records.
 */
public class LocationData implements Serializable {
	
	private static final long serialVersionUID = -904897704959977782L;

	/**
	 * Initial offset into larger record set
	 */
	public int Offset;

	/**
	 * Count in this set of locations
	 */
	public int Count;
	
	/**
	 * Total matching locations record count
	 */
	public int Limit;

	/**
	 * Radius of this set of locations
	 */
	public double Radius;

	/**
	 * Units of this set of locations
	 */
	public String Units;

	/**
	 * Latitude of this set of locations
	 */
	public double Latitude;

	/**
	 * Longitude of this set of locations
	 */
	public double Longitude;

	/**
	 * Type of this set of locations
	 */
	public String Type;

	/**
	 * Holds this page of results. Offset gives the position of its first element within the full
	 * matching set.
	 */
	public Location[] Locations;
}
