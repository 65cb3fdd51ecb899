package com.tornetia.smartcare.android.widgets.views;

import android.content.Context;
import android.widget.ImageView;

import com.tornetia.smartcare.android.widgets.models.Location;

/**
 * A customized version of ImageView for adding to location's list view
 * acting like a button
 */
public class LocationsButtonView extends ImageView {

	/**
	 * The location this button is associated with
	 */
	private final Location location;
	
	/**
	 * Creates a new instance of the button for the location
	 * @param context: the application or activity context of this control
	 * @param location: associated location
	 */
	public LocationsButtonView(Context context, Location location) {
		super(context);
		// The location is fixed at construction so code receiving this view can recover the row's
		// location. Nothing here checks it for null.
		this.location = location;
	}
	
	/**
	 * Returns the associated location
	 * @return Location
	 */
	public Location getLocation() {
		return this.location;
	}
}
