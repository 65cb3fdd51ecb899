/*
 * Builds the custom info-window view shown for a map marker and keeps the marker, its location and
 * that view together. Each of the two constructors builds the same tree: a horizontal bubble
 * layout holding a vertical column with bold name and address labels, plus an arrow button on the
 * right. The constructors differ only in which activity field they store. The view is kept only
 * when the location has a name. Callers then find a pin by comparing marker ids with hasMarker and
 * fetch its view with getInfoWindow.
 */
package com.tornetia.smartcare.android.widgets;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.tornetia.smartcare.android.t3.helpers.ImageLoader;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.widgets.models.Location;
import com.tornetia.smartcare.android.widgets.views.LocationsButtonView;

import java.io.IOException;

class Pin
{
	/**
	 * Exactly one of these two fields is set, depending on which constructor ran; the other stays
	 * null.
	 */
	private DrawerLocationActivity _drawerActivity;
	private LocationActivity _activity;

	private Marker _marker;
	private Location _location;
	/**
	 * Left null when the location or its name is null, so getInfoWindow returns null for such
	 * pins.
	 */
	private View _infoWindow;

	Pin(DrawerLocationActivity activity, Marker marker, Location location)
	{
		 IntentData settings = SettingsHelper.get(activity);

		// Takes five ids from the activity's generator in a fixed order, so each pin uses up five
		// consecutive requests to it.
		final int INFO_LAYOUT_ID = activity.generator.getId();
		final int ADDRESS_LAYOUT_ID = activity.generator.getId();

		final int NAME_TEXT_ID = activity.generator.getId();
		final int ADDRESS_TEXT_ID = activity.generator.getId();
		final int CLOSE_BUTTON_ID = activity.generator.getId();

		PixelConverter converter = new PixelConverter(activity);

		_marker = marker;
		_location = location;

		_drawerActivity = activity;

		LinearLayout layout = new LinearLayout(activity);
		layout.setId(INFO_LAYOUT_ID);

		try
		{

			// Uses the bundled img_bubble.png asset unless the settings say the bubble was
			// changed, in which case the resource id from the settings is used; a failed asset
			// load leaves the layout without a background.
			if (!settings.isMapBubbleChanged())
			{

				Drawable bubble = ImageLoader.load(activity, "img_bubble.png");
				layout.setBackgroundDrawable(bubble);
			}
			else
			{
				layout.setBackgroundDrawable(
				        activity.getResources().getDrawable(settings.getStoreLocationPopUpBubbleDrawable()));
			}
		}
		catch (IOException e)
		{
		}

		layout.setVisibility(View.VISIBLE);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(
			converter.toScaled(10) ,
			0,
			0,
			converter.toScaled(35));
		layout.setClickable(true);

		LinearLayout addressLayout = new LinearLayout(activity);
		addressLayout.setId(ADDRESS_LAYOUT_ID);
		addressLayout.setOrientation(LinearLayout.VERTICAL);
		addressLayout.setPadding(
			converter.toScaled(30),
			converter.toScaled(10) ,
			0,
			0);

		LinearLayout.LayoutParams addressLayoutLP = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.WRAP_CONTENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT);
		// With weight 1 the address column takes all spare horizontal space, which pushes the
		// arrow button to the right edge of the bubble.
		addressLayoutLP.weight = 1;
		addressLayout.setLayoutParams(addressLayoutLP);

		TextView nameTextView = new TextView(activity);
		nameTextView.setId(NAME_TEXT_ID);
		nameTextView.setTextColor(Color.WHITE);
		nameTextView.setTypeface(null, Typeface.BOLD);
		// Fixing the minimum and maximum width to the same value, 250 pixels, gives the label a
		// constant width whatever the name length.
		nameTextView.setMinimumWidth(250);
		nameTextView.setMaxWidth(250);
		// One line, no wrapping and end ellipsizing together mean a long name is cut and shown
		// with a trailing ellipsis.
		nameTextView.setEllipsize(TextUtils.TruncateAt.END);
		nameTextView.setMaxLines(1);
		nameTextView.setHorizontallyScrolling(true);
		addressLayout.addView(nameTextView, new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT,
		    LayoutParams.WRAP_CONTENT));

		TextView addressTextView = new TextView(activity);
		addressTextView.setId(ADDRESS_TEXT_ID);
		addressTextView.setTextColor(Color.WHITE);
		addressTextView.setMinimumWidth(250);
		addressTextView.setMaxWidth(250);
		addressTextView.setEllipsize(TextUtils.TruncateAt.END);
		addressTextView.setMaxLines(1);
		addressTextView.setHorizontallyScrolling(true);
		addressLayout.addView(addressTextView, new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT,
		    LayoutParams.WRAP_CONTENT));

		layout.addView(addressLayout);

		//arrow button
		LocationsButtonView closeButton = new LocationsButtonView(activity, location);

		// These paddings go through toUnscaled, while the layout paddings above go through
		// toScaled.
		closeButton.setPadding(
		    converter.toUnscaled(10),
		    converter.toUnscaled(10),
		    converter.toUnscaled(10),
		    converter.toUnscaled(10));
		try
		{
			// The default arrow is set as the button's image, but a changed arrow is set as its
			// background, so the two cases draw differently.
			if (!settings.isMapArrowChanged())
			{

				Drawable arrow = ImageLoader.load(activity, "ic_blue_arrow.png");
				closeButton.setImageDrawable(arrow);
			}
			else
			{
				closeButton

				.setBackgroundDrawable(activity.getResources()
				        .getDrawable(settings.getStoreLocationPopUpBlueArrowDrawable()));
			}
		}
		catch (IOException e)
		{
		}

		closeButton.setId(CLOSE_BUTTON_ID);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
		// Centres the button vertically and places it on the right within the horizontal bubble.
		buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL |
			Gravity.RIGHT;

		layout.addView(closeButton, buttonLayoutParams);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.NO_GRAVITY;

		//populate the labels
		String address = null;
		// The address is read only when a name exists; a located pin without a name gets blank
		// labels and no info window.
		if ((location != null) && (location.Name != null))
		{
			nameTextView.setText(location.Name);

			if (location.Address != null)
			{
				address = location.Address.toString();
			}
			// An address whose toString gives "" is skipped, so the address label keeps its
			// default empty text rather than being set.
			if ((address != null) && (address.length() > 0))
			{
				addressTextView.setText(address);
			}

			_infoWindow = layout;
		}
		else
		{
			nameTextView.setText("");
			addressTextView.setText("");
		}
	}

	/**
	 * Builds the same view tree step for step as the constructor above and differs only in storing
	 * the activity in _activity, so any layout change has to be made in both.
	 */
	Pin(LocationActivity activity, Marker marker, Location location)
	{
		 IntentData settings = SettingsHelper.get(activity);

		final int INFO_LAYOUT_ID = activity.generator.getId();
		final int ADDRESS_LAYOUT_ID = activity.generator.getId();

		final int NAME_TEXT_ID = activity.generator.getId();
		final int ADDRESS_TEXT_ID = activity.generator.getId();
		final int CLOSE_BUTTON_ID = activity.generator.getId();

		PixelConverter converter = new PixelConverter(activity);

		_marker = marker;
		_location = location;

		_activity = activity;

		LinearLayout layout = new LinearLayout(activity);
		layout.setId(INFO_LAYOUT_ID);

		try
		{

			if (!settings.isMapBubbleChanged())
			{

				Drawable bubble = ImageLoader.load(activity, "img_bubble.png");
				layout.setBackgroundDrawable(bubble);
			}
			else
			{
				layout.setBackgroundDrawable(
				        activity.getResources().getDrawable(settings.getStoreLocationPopUpBubbleDrawable()));
			}
		}
		catch (IOException e)
		{
		}

		layout.setVisibility(View.VISIBLE);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(
			converter.toScaled(10) ,
			0,
			0,
			converter.toScaled(35));
		layout.setClickable(true);

		LinearLayout addressLayout = new LinearLayout(activity);
		addressLayout.setId(ADDRESS_LAYOUT_ID);
		addressLayout.setOrientation(LinearLayout.VERTICAL);
		addressLayout.setPadding(
			converter.toScaled(30),
			converter.toScaled(10) ,
			0,
			0);

		LinearLayout.LayoutParams addressLayoutLP = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.WRAP_CONTENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT);
		addressLayoutLP.weight = 1;
		addressLayout.setLayoutParams(addressLayoutLP);

		TextView nameTextView = new TextView(activity);
		nameTextView.setId(NAME_TEXT_ID);
		nameTextView.setTextColor(Color.WHITE);
		nameTextView.setTypeface(null, Typeface.BOLD);
		nameTextView.setMinimumWidth(250);
		nameTextView.setMaxWidth(250);
		nameTextView.setEllipsize(TextUtils.TruncateAt.END);
		nameTextView.setMaxLines(1);
		nameTextView.setHorizontallyScrolling(true);
		addressLayout.addView(nameTextView, new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT,
		    LayoutParams.WRAP_CONTENT));

		TextView addressTextView = new TextView(activity);
		addressTextView.setId(ADDRESS_TEXT_ID);
		addressTextView.setTextColor(Color.WHITE);
		addressTextView.setMinimumWidth(250);
		addressTextView.setMaxWidth(250);
		addressTextView.setEllipsize(TextUtils.TruncateAt.END);
		addressTextView.setMaxLines(1);
		addressTextView.setHorizontallyScrolling(true);
		addressLayout.addView(addressTextView, new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT,
		    LayoutParams.WRAP_CONTENT));

		layout.addView(addressLayout);

		//arrow button
		LocationsButtonView closeButton = new LocationsButtonView(activity, location);

		closeButton.setPadding(
		    converter.toUnscaled(10),
		    converter.toUnscaled(10),
		    converter.toUnscaled(10),
		    converter.toUnscaled(10));
		try
		{
			if (!settings.isMapArrowChanged())
			{

				Drawable arrow = ImageLoader.load(activity, "ic_blue_arrow.png");
				closeButton.setImageDrawable(arrow);
			}
			else
			{
				closeButton

				.setBackgroundDrawable(activity.getResources()
				        .getDrawable(settings.getStoreLocationPopUpBlueArrowDrawable()));
			}
		}
		catch (IOException e)
		{
		}

		closeButton.setId(CLOSE_BUTTON_ID);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL |
			Gravity.RIGHT;

		layout.addView(closeButton, buttonLayoutParams);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.NO_GRAVITY;

		//populate the labels
		String address = null;
		if ((location != null) && (location.Name != null))
		{
			nameTextView.setText(location.Name);

			if (location.Address != null)
			{
				address = location.Address.toString();
			}
			if ((address != null) && (address.length() > 0))
			{
				addressTextView.setText(address);
			}

			_infoWindow = layout;
		}
		else
		{
			nameTextView.setText("");
			addressTextView.setText("");
		}
	}

	Marker getMarker()
	{
		return _marker;
	}

	Location getLocation()
	{
		return _location;
	}

	/**
	 * Compares by marker id strings rather than by reference; both this pin's marker and the
	 * argument must be non-null, or getId throws a NullPointerException.
	 */
	boolean hasMarker(Marker marker)
	{
		String thisID = _marker.getId();
		String thatID = marker.getId();
		return thisID.equals(thatID);
	}

	View getInfoWindow()
	{
		return _infoWindow;
	}
}
