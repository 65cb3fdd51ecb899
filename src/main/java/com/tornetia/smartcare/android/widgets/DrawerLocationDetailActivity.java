/*
 * Shows one location's details on a drawer screen. The screen has a WebView filled from an HTML
 * template in settings, a connection banner shown while offline, and a bottom button that opens
 * map directions. onCreate reads settings and builds the views with drawContent. Then
 * getLocationData fills the WebView and wires the button, so both fields must already exist.
 * drawContent also stores the current coordinates that the button uses as the trip start, and the
 * connectivity callbacks toggle the banner.
 */
package com.tornetia.smartcare.android.widgets;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornetia.smartcare.android.drawerwidgets.BaseActivityForLocationDetail;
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

public class DrawerLocationDetailActivity extends BaseActivityForLocationDetail
{
	private final String TAG = LoggingUtility.getTagFromObject(this);

	public static final int ACTIVITY_ID_SEED = 14200001;

	private static final String CHARSET_NAME = "UTF-8";

	private Button directionsButton;
	private PixelConverter converter;
	private WebView locationView;
	private IntentData settings;
	private String coordinates;
	private ConnectionToast connectionBox;

	/**
	 * Fixed in the constructor from IdGenerator; drawContent anchors the WebView below the view
	 * that carries this id.
	 */
	private final int HEADER_ID;

	private LoggingUtility logger = new LoggingUtility(TAG);

	public DrawerLocationDetailActivity()
	{
		IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);
		HEADER_ID = generator.getId();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Settings are loaded first because drawContent reads colors and drawables from them and
		// getLocationData reads the template.
		settings = SettingsHelper.get(this);

		converter = new PixelConverter(this);

		setContentView(super.drawSuperLayout(drawContent()));

		// Runs after setContentView because it uses directionsButton, locationView and
		// coordinates, all set up in drawContent.
		getLocationData();
		
		super.onCreateDrawer(savedInstanceState);
	}

	private View drawContent()
	{
		RelativeLayout mainLayout = new RelativeLayout(this);
		// A drawable id of 0 means none is configured, so the plain background color is used
		// instead. The button below follows the same rule and falls back to tinting its stock
		// background with a multiply filter.
		if (settings.getBackgroundDrawableId() != 0)
		{
			mainLayout.setBackgroundDrawable(getResources().getDrawable(settings.getBackgroundDrawableId()));
		}
		else
		{
			mainLayout.setBackgroundColor(settings.getBackgroundColor());
		}
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		connectionBox = new ConnectionToast(this);
		mainLayout.addView(connectionBox);

		View separator = new View(this);
		separator.setBackgroundColor(settings.getSeparatorColor());
		LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		mainLayout.addView(separator, separatorParams);

		locationView = new WebView(this);
		locationView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		RelativeLayout.LayoutParams locationViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		locationViewParams.addRule(RelativeLayout.BELOW, HEADER_ID);
		mainLayout.addView(locationView, locationViewParams);

		directionsButton = new Button(this);
		directionsButton.setText("DIRECTIONS TO HERE");
		directionsButton.setTextColor(settings.getPrimaryTextColor());
		if (settings.getButtonDrawableId() != 0)
		{
			directionsButton.setBackgroundDrawable(getResources().getDrawable(settings.getButtonDrawableId()));
		}
		else
		{
			directionsButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));
		}


		LocationHelper helper = new LocationHelper(this);
		coordinates = helper.getCoordinates();
		// Without current coordinates there is no start point for the directions URL, so the
		// button is set to GONE and takes no space.
		if (coordinates == null || coordinates.trim().length() == 0)
		{
			directionsButton.setVisibility(View.GONE);
		}

		RelativeLayout.LayoutParams directionsButtonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		directionsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		directionsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Margins of 5 on the left, right and bottom, converted by PixelConverter, keep the
		// bottom-anchored button off the screen edges.
		directionsButtonParams.leftMargin = converter.toUnscaled(5);
		directionsButtonParams.rightMargin = converter.toUnscaled(5);
		directionsButtonParams.bottomMargin = converter.toUnscaled(5);
		mainLayout.addView(directionsButton, directionsButtonParams);

		return mainLayout;
	}

	private void getLocationData()
	{
		Location location;

		Serializable locationData = getIntent().getSerializableExtra("com.tornetia.smartcare.android.t3.notification_list.location_data");

		// Every early exit (a missing or non-Location extra, a null Name, or a blank template)
		// leaves the WebView empty and the button without a click listener.
		if (locationData == null || !(locationData instanceof Location))
		{
		}
		else
		{
			location = (Location) locationData;

			if (location == null || location.Name == null)
			{
			}
			else
			{			
				String locationTemplate = settings.getLocationTemplate();
	
				if (locationTemplate == null || locationTemplate.trim().length() == 0)
				{
				}
				else
				{
					// Placeholders are replaced literally, in the order @location, @address,
					// @phone, @description. A missing address or description becomes empty text,
					// and a blank phone becomes n/a.
					locationTemplate = locationTemplate.replace("@location", location.toHTMLString());
					//Note on if stmts below - if we aren't setting any values, we should make sure we set
					//it to something that doesn't show or strip just that tag at the end using regex
					if (location.Address != null)
						locationTemplate = locationTemplate.replace("@address", location.Address.toHTMLString());
					else
						locationTemplate = locationTemplate.replace("@address", "");
					
					if (location.Phone != null && location.Phone.trim().length() > 0)
						locationTemplate = locationTemplate.replace("@phone", location.phoneToHTMLString());
					else
						locationTemplate = locationTemplate.replace("@phone", "n/a");
	
					if (location.Description != null && location.Description.trim().length() > 0)
					{
						if (settings.storetiminginnextline){
							// The pipe is escaped because replaceAll takes a regex. For example,
							// an HTML description reading Mon 9-5|Tue 9-5 becomes Mon 9-5<br/>Tue
							// 9-5.
							locationTemplate = locationTemplate.replace("@description", location.descriptionToHTMLString().replaceAll("\\|", "<br/>"));
						}
						else
						{
							locationTemplate = locationTemplate.replace("@description", location.descriptionToHTMLString());
						}
					}
					else
						locationTemplate = locationTemplate.replace("@description", "");
	
					directionsButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Locale.US keeps a dot as the decimal mark, so the comma between
							// latitude and longitude stays unambiguous. %f gives six decimals, so
							// 12.5 and -3.25 become daddr=12.500000,-3.250000.
							String url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%s&daddr=%f,%f", coordinates, location.Latitude, location.Longitude);
							// The destination switches to the URL-encoded address text only when
							// UseStreetAddress is non-null and true and an address exists. If
							// encoding fails, the error is logged and the coordinate URL is kept.
							if (location.UseStreetAddress != null && location.UseStreetAddress == true && location.Address != null)
							{
								try
								{
									url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", coordinates, URLEncoder.encode(location.Address.toString(), CHARSET_NAME));
								}
								catch (UnsupportedEncodingException e)
								{
									logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
								}
							}
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						}
					});
	
					locationView.loadDataWithBaseURL(null, locationTemplate, "text/html", "utf-8", null);
				}
			}
		}
	}

	@Override
	public void connectivityLost()
	{
		// connectionBox is created in drawContent, so these callbacks need onCreate to have built
		// the layout first.
		connectionBox.show();
	}

	@Override
	public void connectivityFound()
	{
		connectionBox.hide();
	}
	
	/**
	 * The progress callbacks do nothing on this screen.
	 */
	@Override
	public void progressOn()
	{
		
	}

	@Override
	public void progressOff()
	{
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		boolean ret = false;

		// Back is always consumed: an open drawer closes, otherwise nothing happens. Either way,
		// the default back handling in super.onKeyDown is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (this.getDrawerMenuHelper().isDrawerOpen()) {
				this.getDrawerMenuHelper().closeDrawer();
			} 
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, keyEvent);
		}

		return ret;
	}

}
