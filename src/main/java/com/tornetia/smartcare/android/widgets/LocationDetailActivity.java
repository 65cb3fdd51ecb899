/*
 * Shows one Location, passed as an Intent extra, as HTML in a WebView by filling placeholders in a
 * template from the settings. Above it is a header with the passed title, a Home button and a
 * List/Map button, and below it a "Directions to here" button. Home finishes with
 * RESULT_FIRST_USER and the other header button with RESULT_OK; DrawerLocationListActivity's
 * onActivityResult, for example, closes on the first and redraws on the second. onCreate builds
 * every view before calling getLocationData, which fills locationView and wires directionsButton.
 * The directions button is hidden when no current coordinates are available, and otherwise opens a
 * maps URL through ACTION_VIEW.
 */
package com.tornetia.smartcare.android.widgets;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetia.smartcare.android.t3.helpers.ConnectionToast;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.LocationHelper;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.widgets.models.Location;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class LocationDetailActivity extends ConnectivityMonitorActivity {
	public static final int ACTIVITY_ID_SEED = 14200001;

	private static final String CHARSET_NAME = "UTF-8";
	/**
	 * Lets the WebView be placed BELOW the header.
	 */
	private final int HEADER_ID;

	private final String TAG = LoggingUtility.getTagFromObject(this);
	private LoggingUtility logger = new LoggingUtility(TAG);

	private IntentData settings;
	private WebView locationView;
	private Button directionsButton;
	private ConnectionToast connectionBox;

	// Coordinates of the current location
	private String coordinates;

	{
		IdGenerator idGenerator = new IdGenerator(ACTIVITY_ID_SEED);

		// The only id this screen draws from its generator.
		HEADER_ID = idGenerator.getId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.settings = SettingsHelper.get(this);
		PixelConverter converter = new PixelConverter(this);

		RelativeLayout layout = new RelativeLayout(this);
		if (this.settings.getBackgroundDrawableId() != 0)
			layout.setBackgroundDrawable(getResources().getDrawable(this.settings.getBackgroundDrawableId()));
		else
			layout.setBackgroundColor(settings.getBackgroundColor());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		RelativeLayout header = new RelativeLayout(this);
		header.setId(HEADER_ID);
		header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, converter.toUnscaled(40)));
		int[] gradientColors = this.settings.getPrimaryColor();
		header.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors));

		TextView title = new TextView(this);
		title.setTextColor(this.settings.getPrimaryTextColor());
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		String titleStr = this.getIntent().getStringExtra("com.tornetia.smartcare.android.t3.notification_list.title");
		if (titleStr != null)
			title.setText(titleStr);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.setLayoutParams(titleParams);
		header.addView(title);

		Button homeButton = new Button(this, null, android.R.attr.buttonStyleSmall);
		homeButton.setText("Home");
		homeButton.setTextColor(this.settings.getTopBarButtonTextColor());
		homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		homeButton.setWidth(converter.toUnscaled(65));
		// MULTIPLY tints the button's default background with the top-bar color and keeps its
		// shape and shading.
		homeButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));

		RelativeLayout.LayoutParams homeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		homeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		homeParams.setMargins(3, 6, 0, 0);
		homeButton.setLayoutParams(homeParams);
		homeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {	
				// RESULT_FIRST_USER tells a caller such as the list screen to close as well.
				setResult(RESULT_FIRST_USER);
				finish();
				overridePendingTransition(0, 0);
			}
		});
		header.addView(homeButton);

		// Only the label depends on this flag; both labels finish with RESULT_OK.
		boolean launchedFromList = this.getIntent().getBooleanExtra(DrawerLocationListActivity.LAUNCHED_FROM_LIST, false);
		Button listButton = new Button(this, null, android.R.attr.buttonStyleSmall);
		listButton.setText(launchedFromList ? "List" : "Map");
		listButton.setTextColor(this.settings.getTopBarButtonTextColor());
		listButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		listButton.setWidth(converter.toUnscaled(65));
		listButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		listParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		listParams.setMargins(0, 6, 3, 0);
		listButton.setLayoutParams(listParams);
		listButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, 0);
			}
		});
		header.addView(listButton);

		layout.addView(header);

		this.connectionBox = new ConnectionToast(this);
		layout.addView(this.connectionBox);

		View borderView = new View(this);
		borderView.setBackgroundColor(this.settings.getSeparatorColor());
		layout.addView(borderView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));

		this.locationView = new WebView(this);
		this.locationView.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { settings.getBackgroundSplashColor()[0],
				settings.getBackgroundSplashColor()[1] }));
		this.locationView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		RelativeLayout.LayoutParams locationViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		locationViewParams.addRule(RelativeLayout.BELOW, HEADER_ID);
		// The WebView fills everything below the header; the directions button, added afterwards,
		// is drawn over its bottom edge.
		layout.addView(this.locationView, locationViewParams);

		this.directionsButton = new Button(this);
		this.directionsButton.setText("Directions to here");
		this.directionsButton.setTextColor(this.settings.getPrimaryTextColor());
		// A configured button drawable replaces the background; otherwise the default background
		// is tinted like the header buttons.
		if (this.settings.getButtonDrawableId() != 0)
			this.directionsButton.setBackgroundDrawable(getResources().getDrawable(this.settings.getButtonDrawableId()));
		else
			this.directionsButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));

		LocationHelper helper = new LocationHelper(this);
		// Read once at creation and later used as the start address of the directions URL. A null
		// or blank value hides the button, so that URL is only built when coordinates exist.
		this.coordinates = helper.getCoordinates();
		if (this.coordinates == null || this.coordinates.trim().length() == 0)
			this.directionsButton.setVisibility(Button.GONE);
		RelativeLayout.LayoutParams directionsButtonParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		directionsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		directionsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		directionsButtonParams.leftMargin = converter.toUnscaled(5);
		directionsButtonParams.rightMargin = converter.toUnscaled(5);
		directionsButtonParams.bottomMargin = converter.toUnscaled(5);
		layout.addView(this.directionsButton, directionsButtonParams);

		this.setContentView(layout);

		// Must run after the WebView and directions button exist, because it fills and wires both.
		this.getLocationData();
	}

	/**
	 * If the extra is missing, is not a Location, has a null Name, or the template is blank, the
	 * WebView stays empty and the directions button gets no click handler.
	 */
	private void getLocationData() {
		Serializable data = this.getIntent().getSerializableExtra("com.tornetia.smartcare.android.t3.notification_list.location_data");
		if ((data != null) && (data instanceof Location)) {
			final Location location = (Location)data;
			if (location != null && location.Name != null) {
				String template = settings.getLocationTemplate();

				if (template != null && template.trim().length() != 0) {
					// Each replace swaps every literal occurrence. Because @location is replaced
					// first, any placeholder text inside the location's HTML is replaced by the
					// later steps as well. For example, "<b>@location</b> @phone" with a blank
					// phone becomes "<b>…</b> n/a".
					template = template.replace("@location", location.toHTMLString());

					if (location.Address != null) {
						template = template.replace("@address", location.Address.toHTMLString());
					}
					else {
						template = template.replace("@address", "");
					}
					if ((location.Phone != null) && (location.Phone.trim().length() > 0)) {
						template = template.replace("@phone", location.phoneToHTMLString());
					}
					else {
						template = template.replace("@phone", "n/a");
					}
					if ((location.Description != null) && (location.Description.trim().length() > 0)) {
						if (settings.storetiminginnextline) {
							// Turns every "|" in the description HTML into a line break; for
							// example, "Mon 9-5|Tue 9-5" becomes "Mon 9-5<br/>Tue 9-5".
							template = template.replace("@description", location.descriptionToHTMLString().replaceAll("\\|", "<br/>"));
						}
						else {
							template = template.replace("@description", location.descriptionToHTMLString());
						}
					}
					else {
						template = template.replace("@description", "");
					}

					this.directionsButton.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							// Locale.US keeps a "." decimal separator, and %f prints six decimals,
							// so a latitude of 51.5 and a longitude of -0.12 give
							// daddr=51.500000,-0.120000. The coordinates are inserted without URL
							// encoding.
							String url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%s&daddr=%f,%f", coordinates, location.Latitude, location.Longitude);

							// UseStreetAddress is nullable and only an explicit true switches to
							// the address. The address is URL-encoded as UTF-8, and if encoding
							// fails the latitude/longitude URL is kept.
							if (location.UseStreetAddress != null && location.UseStreetAddress == true && location.Address != null) {
								try {
									url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", coordinates, URLEncoder.encode(location.Address.toString(),
											CHARSET_NAME));
								}
								catch (UnsupportedEncodingException e) {
									logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
								}
							}

							Intent intentToLaunch = new Intent(Intent.ACTION_VIEW);
							intentToLaunch.setData(Uri.parse(url));
							// NEW_TASK opens the map viewer in its own task.
							intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentToLaunch);
						}
					});

					// The filled template is loaded as UTF-8 HTML with no base URL.
					this.locationView.loadDataWithBaseURL(null, template, "text/html", "utf-8", null);
				}
			}
		}
	}

	/**
	 * Shows or hides the connection toast created in onCreate, so it is only valid after onCreate
	 * has run.
	 */
	public void connectivityLost() {
		this.connectionBox.show();
	}

	public void connectivityFound() {
		this.connectionBox.hide();
	}
}
