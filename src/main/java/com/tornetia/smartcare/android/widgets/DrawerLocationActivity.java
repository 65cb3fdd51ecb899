/*
 * Shows locations from a web service as markers on a Google map inside a drawer-based screen.
 * onCreate builds the view tree in code, adds a map fragment into the container and starts a
 * background init report. The first onResume wires the map listeners and calls setLocations, which
 * fetches LocationData on a background task for the device coordinates and passes control to a
 * UI-thread Handler that renders markers as Pin objects. Every map access goes through getMap,
 * which throws IllegalArgumentException when Google Play services is unavailable, so most callers
 * catch it. The locationData field holds both the fetched results and the last camera target,
 * which onCameraChange compares against to decide when to show the redo-search button.
 */
package com.tornetia.smartcare.android.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornetia.smartcare.android.drawerwidgets.BaseActivityFragment;
import com.tornetia.smartcare.android.progressindicator.AVLoadingIndicatorView;
import com.tornetia.smartcare.android.t3.helpers.ClientKeyHelper;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.EventHelper;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.ImageLoader;
import com.tornetia.smartcare.android.t3.helpers.JavaScriptSerializer;
import com.tornetia.smartcare.android.t3.helpers.LocationHelper;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.ServiceProxy;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.Utilities;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.EventMetadata;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.widgets.models.Location;
import com.tornetia.smartcare.android.widgets.models.LocationCoordinates;
import com.tornetia.smartcare.android.widgets.models.LocationData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The activity is its own listener for map events; onResume registers most of them, and
 * onMapLoaded attaches the camera-change listener only once the map has rendered.
 */
public class DrawerLocationActivity extends BaseActivityFragment implements 
GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, 
GoogleMap.OnMapLoadedCallback, GoogleMap.InfoWindowAdapter {
	/**
	 * Built from the launching Intent; it supplies the serviceUrl, waitMessage and noLocationsText
	 * values read below.
	 */
	private WidgetHelper helper;
	/**
	 * Sampled once in onCreate. setLocations refuses to fetch when it is false, and
	 * connectivityLost/connectivityFound do not update it.
	 */
	private boolean hasConnectivity;
	private LocationHelper locationHelper;
	/**
	 * Written by the background fetch, and set to null when the fetch fails, then read by the
	 * result Handler. Its Latitude and Longitude are also overwritten by setLastLocation to track
	 * the camera target.
	 */
	private LocationData locationData;
	
	/**
	 * Request codes for startActivityIfNeeded; onActivityResult handles both codes the same way.
	 */
	public static final int LIST_CODE = 2121;
	public static final int DETAILS_CODE = 2122;
	/**
	 * Intent extra keys shared with the detail and list activities that this screen launches.
	 */
	public static final String TITLE_KEY = "com.tornetia.smartcare.android.t3.notification_list.title";
	public static final String LOCATION_DATA_KEY = "com.tornetia.smartcare.android.t3.notification_list.location_data";
	private SupportMapFragment mapFragment;
	LatLng lastPos;
	/**
	 * Rebuilt on every render and cleared together with map.clear(), so each Pin matches a marker
	 * that is currently on the map.
	 */
	private List<Pin> pins = new ArrayList<Pin>();
	/**
	 * Set when the Play services check or the fragment setup throws in onCreate. onResume then
	 * skips map setup, and on a later resume it restarts the activity.
	 */
	private boolean falseStart = false;
	private RelativeLayout connectionBox;
	private Button redoSearchButton;
	private RelativeLayout containerLayout;
	PixelConverter converter;
	private LinearLayout waitLayout;
	/**
	 * Request code passed to the platform Play services error dialog.
	 */
	final int RQS_GooglePlayServices = 1;
	/**
	 * Stays true until an onResume passes its map setup without an exception, so the listener
	 * wiring and the first search run once.
	 */
	boolean firstTime = true;
	/**
	 * Set by onMarkerClick so that the camera move caused by centering on a marker does not show
	 * the redo button.
	 */
	boolean markerClick = false;
	/**
	 * Holds the pending delayed hide of the wait overlay. progressOn cancels it, progressOff
	 * replaces it, and onDestroy cancels it.
	 */
	private Timer timer;
	/**
	 * Created during field initialization on the main thread, so work posted to it from the Timer
	 * thread runs where views may be touched.
	 */
	private Handler mTimerHandler = new Handler();
	private UUID clientKey;
	private IntentData settings;
	private Marker currentLocation;
	
	/**
	 * Seed for the IdGenerator that supplies this screen's view IDs.
	 */
	public static final int ACTIVITY_ID_SEED = 14000001;
	
	protected IdGenerator generator;
	private final int MAIN_ID;
	private final int TITLE_BAR_ID;
	private final int SEPARATOR_ID;
	private final int CONTAINER_ID;
	private final int MAP_ID;
	private final int MY_LOCATION_BUTTON_ID;
	private final int FRAME_LAYOUT_ID;
	private final int BOX_ID;
	private final int PROGRESS_ID;
	
	/**
	 * Takes one ID per view from a generator seeded with ACTIVITY_ID_SEED. The layout rules in
	 * drawContent refer to these IDs, for example BELOW SEPARATOR_ID, and progressOn looks up the
	 * indicator by PROGRESS_ID.
	 */
	public DrawerLocationActivity() {
		generator = new IdGenerator(ACTIVITY_ID_SEED);
		MAIN_ID = generator.getId();
		TITLE_BAR_ID = generator.getId();
		SEPARATOR_ID = generator.getId();
		CONTAINER_ID = generator.getId();
		MAP_ID = generator.getId();
		MY_LOCATION_BUTTON_ID = generator.getId();
		FRAME_LAYOUT_ID = generator.getId();
		BOX_ID = generator.getId();
		PROGRESS_ID = generator.getId();
	}
	
	/**
	 * Returns true only when Play services reports SUCCESS. Otherwise it always throws
	 * IllegalArgumentException, whatever popMenu is, after optionally showing an update dialog, so
	 * callers use the exception rather than the return value.
	 */
	private boolean checkGooglePlayServices(boolean popMenu) {
		int checkGooglePlayAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (checkGooglePlayAvailability != ConnectionResult.SUCCESS) {
			if (popMenu) {
				try {
					// Any exception raised while building the platform error dialog is ignored, so
					// the custom dialog below still appears.
					GooglePlayServicesUtil.getErrorDialog(checkGooglePlayAvailability, this, RQS_GooglePlayServices);
				}
				catch (Exception e) {
					// do nothing
				}
			
				AlertDialog.Builder bBuilder = new AlertDialog.Builder(this);
				bBuilder.setTitle("Update Google Play services");
				bBuilder.setMessage("This app won't run unless you update Google Play services.");
				bBuilder.setCancelable(true);
				// Update opens the Play Store page for Google Play services through an ACTION_VIEW
				// intent.
				bBuilder.setPositiveButton("Update",
						new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	Intent upgradeIntent = new Intent(Intent.ACTION_VIEW,
				        				Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
				            	startActivity(upgradeIntent);
				            }
				        });
				// Cancel closes this screen with RESULT_CANCELED and no exit animation.
				bBuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	setResult(RESULT_CANCELED);
				            	finish();
				            	overridePendingTransition(0, 0);
				            }
				        });
				bBuilder.show();
			}
			// show() does not block, so the dialog stays on screen while this exception unwinds
			// the caller.
			throw new IllegalArgumentException("Need to update Google Play Services");
		}
		return true;
	}

	/**
	 * Every call rechecks Play services and may pop the update dialog again before returning the
	 * fragment's map.
	 */
	public GoogleMap getMap() {
		checkGooglePlayServices(true);
		return mapFragment.getMap();
	}
	
	/**
	 * Uses getCoordinates, so it returns the built-in default pair when the location helper has no
	 * coordinate string.
	 */
	public LatLng getCurrentLocation() {
		double[] location = getCoordinates();
		return new LatLng(location[0], location[1]);
	}
	
	/**
	 * Does nothing until a fetch has produced locationData. Afterwards, the fetched center is
	 * replaced by the given camera target.
	 */
	public void setLastLocation(LatLng location) {
		if (locationData != null) {
			locationData.Latitude = location.latitude;
			locationData.Longitude = location.longitude;
		}
	}

	/**
	 * Throws instead of returning null; onCameraChange catches this case to treat a missing
	 * location as no change.
	 */
	public LatLng getLastLocation() {
		if (locationData == null) {
			throw new NullPointerException("locationData is not ready yet");
		} else {
			return new LatLng(locationData.Latitude, locationData.Longitude);
		}
	}
	
	/**
	 * Locations without a Name are ignored. The detail screen receives the current title and the
	 * Location, and its result returns through onActivityResult.
	 */
	public void launchDetailActivity(Location location) {
		if (location == null || location.Name == null) {
			return;
		}
		
		Intent intentToLaunch = new Intent(this, DrawerLocationDetailActivity.class);
		intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentToLaunch.putExtra(DrawerLocationActivity.TITLE_KEY, title.getText());
		
		if (location != null) {
			intentToLaunch.putExtra(LOCATION_DATA_KEY, location);
		}
		startActivityIfNeeded(intentToLaunch, DETAILS_CODE);
	}
	/**
	 * The list screen receives the whole LocationData only after a fetch has produced one.
	 */
	@Override
	public void launchList() {
		Intent intentToLaunch = new Intent(this, DrawerLocationListActivity.class);
		intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentToLaunch.putExtra(TITLE_KEY, title.getText());
		
		if (locationData != null) {
			intentToLaunch.putExtra(LOCATION_DATA_KEY, locationData);
		}
		startActivityIfNeeded(intentToLaunch, LIST_CODE);
	}
	
	/**
	 * Starts LocationListActivity with the same title and locationData extras as launchList.
	 */
	public void launchListActivity(Location location) {

		Intent intentToLaunch = new Intent(this, LocationListActivity.class);
		intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentToLaunch.putExtra(TITLE_KEY, title.getText());
		
		if (locationData != null) {
			intentToLaunch.putExtra(LOCATION_DATA_KEY, locationData);
		}
		startActivityIfNeeded(intentToLaunch, LIST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// settings, helper and converter must exist before drawContent runs, because it reads all
		// three. setContentView must run before the fragment transaction, because that transaction
		// uses containerLayout's ID.
		super.onCreate(savedInstanceState);
		this.settings = SettingsHelper.get(this);
		this.clientKey = ClientKeyHelper.getOrGenerateKey(this);		
		helper = new WidgetHelper(getIntent());
		hasConnectivity = ConnectivityHelper.isOnline(this);
		converter = new PixelConverter(this);
		locationHelper = new LocationHelper(this);
		locationHelper.startListening();
		setContentView(super.drawSuperLayout(drawContent()));
		try {
			// A thrown IllegalArgumentException lands in the catch below and marks falseStart, so
			// the map fragment is never added.
			checkGooglePlayServices(true);
			GoogleMapOptions ops = new GoogleMapOptions();
			mapFragment = SupportMapFragment.newInstance(ops);
			getSupportFragmentManager().beginTransaction().add(containerLayout.getId(), mapFragment).commit();
		}
		catch (Exception e) {
			falseStart = true;
		}
		
		// The init report is sent whether or not the map setup succeeded.
		InitReportTask sendInitiation = new InitReportTask();
		sendInitiation.execute();
		
		super.onCreateDrawer(savedInstanceState);
	}
	
	/**
	 * Builds the screen in code: a red connection banner, a 1-unit-high separator, the map
	 * container, the redo button and a full-size wait overlay. The overlay is added last, so it
	 * draws above the map and the button in RelativeLayout order.
	 */
	private View drawContent() {
		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Create separator
		View separator = new View(this);
		separator.setId(SEPARATOR_ID);
		separator.setBackgroundColor(settings.getSeparatorColor());
		
		// Connection indicator
		this.connectionBox = new RelativeLayout(this);
		// The banner height is 40 units, converted through PixelConverter.
		LayoutParams boxParams = new LayoutParams(LayoutParams.MATCH_PARENT, converter.toUnscaled(40));
		boxParams.addRule(RelativeLayout.BELOW, TITLE_BAR_ID);
		// Both gradient stops are the same color, so the banner is solid red.
		this.connectionBox.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFF0000, 0xFFFF0000 }));
		connectionBox.setGravity(Gravity.CENTER);
		connectionBox.setId(BOX_ID);

		TextView ctext = new TextView(this);
		ctext.setText("No internet connection. Retrying . . .");
		ctext.setTextColor(Color.WHITE);
		connectionBox.addView(ctext);
		mainLayout.addView(connectionBox, boxParams);
		
		// The map container and the wait overlay are both anchored BELOW the separator, so the
		// overlay covers only the map area and not the banner.
		LayoutParams separatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		separatorParams.addRule(RelativeLayout.BELOW, BOX_ID);
		mainLayout.addView(separator, separatorParams);
		
		// Add map container
		this.containerLayout = new RelativeLayout(this);
		containerLayout.setId(CONTAINER_ID);
		LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		containerParams.addRule(RelativeLayout.BELOW, SEPARATOR_ID);
		mainLayout.addView(this.containerLayout, containerParams);

		// Add redo search button
		this.redoSearchButton = new Button(this, null, android.R.attr.buttonStyleSmall);
		this.redoSearchButton.setText("REDO SEARCH IN THIS AREA");
		this.redoSearchButton.setTextColor(settings.getPrimaryTextColor());
		this.redoSearchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// A configured drawable (nonzero ID) replaces the background. Otherwise the default button
		// background is tinted with a MULTIPLY color filter.
		if (settings.getButtonDrawableId() != 0) {
			this.redoSearchButton.setBackgroundDrawable(getResources().getDrawable(settings.getButtonDrawableId()));
		}
		else {
			this.redoSearchButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));
		}
		this.redoSearchButton.setPadding(converter.toUnscaled(7), converter.toUnscaled(7), converter.toUnscaled(7), converter.toUnscaled(7));
		// Hidden until the camera moves away from the last location or a search returns nothing.
		this.redoSearchButton.setVisibility(View.GONE);
		
		LayoutParams redoSearchButtonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		redoSearchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		redoSearchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		redoSearchButtonParams.leftMargin = converter.toUnscaled(5);
		redoSearchButtonParams.rightMargin = converter.toUnscaled(5);
		redoSearchButtonParams.bottomMargin = converter.toUnscaled(5);
		
		// Add functionality to this button below:
		this.redoSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					GoogleMap map = getMap();
					LatLng center = map.getCameraPosition().target;
					map.setOnCameraChangeListener(null);
					setLocations(new double[] { center.latitude, center.longitude });
					redoSearchButton.setVisibility(View.GONE);
				}
				catch (IllegalArgumentException e) {
					// Do nothing, just don't continue - Google Play services unavailable
				}
			}
		});
		mainLayout.addView(this.redoSearchButton, redoSearchButtonParams);
		
		// Add wait layout
		this.waitLayout = new LinearLayout(this);
		this.waitLayout.setOrientation(LinearLayout.VERTICAL);
		this.waitLayout.setGravity(Gravity.CENTER);
		this.waitLayout.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 
				settings.getBackgroundSplashColor()[0], settings.getBackgroundSplashColor()[1] }));
		this.waitLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// These listeners consume clicks, long clicks and touches, so the map below cannot be used
		// while the overlay is visible.
		this.waitLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		this.waitLayout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});
		this.waitLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		this.waitLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Asks for focus again after the current focus change completes, so the
					// overlay keeps focus while it is shown.
					mainLayout.post(new Runnable() {
						public void run() {
							waitLayout.requestFocus();
						}
					});
				}
			}
		});
		
 		// A blank or missing waitMessage falls back to "Loading..."; otherwise the trimmed text is
 		// shown.
 		String waitMessage = helper.getVariableOrConstant("waitMessage");
 		AVLoadingIndicatorView progressBar = Utilities.getAVLoadingIndicatorView(this, settings.getPrimaryTextColor());
 		progressBar.setId(PROGRESS_ID);
 		LinearLayout.LayoutParams waitProgressParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, converter.toUnscaled(75));
		waitProgressParams.bottomMargin = converter.toUnscaled(25);		    
		this.waitLayout.addView(progressBar, waitProgressParams);
		TextView waitText = new TextView(this);
		waitText.setGravity(Gravity.CENTER_HORIZONTAL);
		waitText.setTextColor(settings.getBackgroundTextColor());
		waitText.setTextSize(14);
		waitText.setLineSpacing(0f, 1.2f);
		waitText.setPadding(converter.toUnscaled(25), 0, converter.toUnscaled(25), 0);
		if (waitMessage != null && waitMessage.trim().length() > 0) {
			waitText.setText(waitMessage.trim());
		}
		else {
			waitText.setText("Loading...");
		}
		LinearLayout.LayoutParams waitTextParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.waitLayout.addView(waitText, waitTextParams);

		this.waitLayout.setVisibility(View.VISIBLE);

 		RelativeLayout.LayoutParams waitLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
 		waitLayoutParams.addRule(RelativeLayout.BELOW, SEPARATOR_ID);
 		mainLayout.addView(this.waitLayout, waitLayoutParams);
		
		// Show the wait layout until locations are loaded
		progressOn();
		return mainLayout;
	}
	
	/**
	 * Returns null when the asset cannot be loaded with an IOException.
	 */
	private Bitmap getMarkerIcon(String fileName) {
		
		Bitmap icon = null;
		try {
			icon = ImageLoader.load(this, fileName).getBitmap();
		} 
		catch (IOException e) {

		}
		return icon;
	}
	
	/**
	 * Centers the camera instantly, then animates to the given zoom level; setLocations uses 12.
	 */
	private void setLocationAndZoom(double lat, double lng, int zoom) {
		LatLng location = new LatLng(lat, lng);
		setLocationAndZoom(location, zoom);

		
	}
	private void setLocationAndZoom(LatLng location, int zoom) {
		GoogleMap map = getMap();
		map.moveCamera(CameraUpdateFactory.newLatLng(location));
		map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
	}
	
	/**
	 * Centers the camera without changing the zoom.
	 */
	private void setLocationAndZoom(double lat, double lng) {
		LatLng location = new LatLng(lat, lng);
		setLocationAndZoom(location);

	}
	private void setLocationAndZoom(LatLng location) {
		GoogleMap map = getMap();
		map.moveCamera(CameraUpdateFactory.newLatLng(location));

	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!firstTime && falseStart) {
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		if (firstTime && !falseStart) {
			try {
				GoogleMap map = getMap();
				// Enable myLocation
				map.setMyLocationEnabled(true);
				// Setup listeners
				map.setOnMyLocationButtonClickListener(this);
				map.setOnMarkerClickListener(this);
				map.setOnInfoWindowClickListener(this);
				map.setOnMapClickListener(this);
				// Setup the Map Loaded Call Back Listener
				// This will create a onCameraChange Listener once the 
				// map is loaded. So we don't redo the current location search
				// whenever a pop has been clicked.
				map.setOnMapLoadedCallback(this);
				
				//  Set up the custom InfoWindow Adapter
				map.setInfoWindowAdapter(this);
				UiSettings setting = map.getUiSettings();
				// Zoom controls are hidden at first
				setting.setMyLocationButtonEnabled(true);
				setting.setZoomControlsEnabled(false);
				// Starts the first search at the device coordinates.
				setLocations();	
			}
			catch (IllegalArgumentException e) {
				// Returning here skips the assignment below, so firstTime stays true and setup is
				// tried again on the next resume.
				return;
			}
		}
		firstTime = false;
	}

	@Override
	public boolean onMyLocationButtonClick() {	
		GoogleMap map = getMap();
		LatLng location = getCurrentLocation();
		map.moveCamera(CameraUpdateFactory.newLatLng(location));
		return true;
	}
	
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		hideRedoSearchButton();
		// Removes the OnCameraChangeListener when a marker is clicked, so
		// moving the camera to the marker does not bring up the redo search
		// button.
		GoogleMap map = getMap();
		map.setOnCameraChangeListener(null);
		map.setOnMapLoadedCallback(this);
		markerClick = true;
		for (Pin pin : pins) {
		}
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		for ( Pin pin : pins) {
			if (pin.hasMarker(marker)) {
				marker.hideInfoWindow();
				hideRedoSearchButton();
				launchDetailActivity(pin.getLocation());
			}
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		boolean positionChanged = false;

		try {
			lastPos = getLastLocation();
			if (!position.target.equals(lastPos)) {
				positionChanged = true;
			}
			else {
				positionChanged = false;
			}
		}
		catch (NullPointerException e) {
			// NullPointerException was thrown meaning locationData hadn't been initialized
		}
		
		if (positionChanged && redoSearchButton.getVisibility() == View.GONE) {
			if (markerClick) {
				markerClick = false;
			}
			else {
				redoSearchButton.setVisibility(View.VISIBLE);
				try {
					getMap().setOnCameraChangeListener(null);
				}
				catch (IllegalArgumentException e) {
					
				}
			}
		}
			setLastLocation(position.target);
	}
	
	// Turns on zoom controls for map upon clicking it, 
	// or off if the zoom controls are already on
	@Override
	public void onMapClick(LatLng point) {
		GoogleMap map = getMap();
		UiSettings setting = map.getUiSettings();
		if (setting.isZoomControlsEnabled()) {
			setting.setZoomControlsEnabled(false);
		}
		else {
			setting.setZoomControlsEnabled(true);
		}
	}

	@Override
	public void onMapLoaded() {
		getMap().setOnCameraChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// Stops location updates and cancels any pending overlay hide, so nothing is posted after
		// the activity is destroyed.
		locationHelper.stopListening();
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
    public void hideRedoSearchButton() {
        // Guards against calls made before drawContent has created the button.
        if (this.redoSearchButton != null) {
                this.redoSearchButton.setVisibility(View.GONE);
        }
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		for (Pin pin : pins) {
			if (pin.hasMarker(marker)) {
				return pin.getInfoWindow();
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER from a child screen is passed upward and closes this screen too. In
		// every case the camera listener is attached again, because marker and redo actions had
		// removed it.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_FIRST_USER) {
			setResult(RESULT_FIRST_USER);
			finish();
			overridePendingTransition(0, 0);
		}
		try {
			getMap().setOnCameraChangeListener(this);
		}
		catch (IllegalArgumentException e) {
			
		}
	}
	
	/**
	 * Each failed precondition shows a dialog and hides the wait overlay instead of fetching.
	 */
	private void setLocations() {
		if (!this.hasConnectivity) {
			displayError("Your device is not connected to any network. This operation cannot continue.");
			progressOff();
		}
		else {
			double[] coordinates = getCoordinates();

			if (coordinates == null) {
				displayError("Your current location is unavailable. Make sure the device GPS settings are turned on.");
				progressOff();
			}
			else {
				setLocations(coordinates);
			}
		}
	}
	/**
	 * serviceUrl is a format template filled with latitude and longitude. For example,
	 * "...lat=%f&lng=%f" with {1.5, -2.25} yields "lat=1.500000&lng=-2.250000". Locale.US keeps
	 * the decimal point a dot.
	 */
	private void setLocations(double[] coordinates)  {
		
	final String serviceUrl = helper.getVariableOrConstant("serviceUrl");

	if (serviceUrl == null || serviceUrl.trim().length() == 0) {
		displayError("No service URL has been specified.");
		progressOff();
		} else {

			// Moves the camera and zooms to level 12 before the fetch starts, so the map shows the
			// search area while loading.
			setLocationAndZoom(coordinates[0], coordinates[1], 12);
			// The no-argument Handler binds to the looper of the thread that creates it.
			// setLocations runs on the UI thread, so handleMessage can update views.
			final Handler locationDataHandler = new Handler() {
				public void handleMessage(Message msg) {
					progressOff();
					// A null locationData means the fetch failed; only the overlay is hidden and
					// nothing is rendered.
					if (locationData != null) {
						String noLocationsText = helper.getVariableOrConstant("noLocationsText");		
						// With no results, the redo button is shown, only the current-location
						// marker is drawn, and noLocationsText is shown if it is configured.
						if (locationData.Locations == null || locationData.Locations.length == 0) {
							redoSearchButton.setVisibility(View.VISIBLE);
							try {
								renderLocations(false);
							} catch (IOException e) {
								Log.e("Error rendering current location", e.getMessage());
							}
							if (noLocationsText != null && noLocationsText.trim().length() > 0) {
								displayError(noLocationsText);
							}


			} else {
				try {
					renderLocations(true);
				} catch (IOException e) {
					Log.e("Error rendering locations", e.getMessage());
			}
							
					}
				}
				}
			};

	// Runs the network call off the UI thread, using serviceUrl, coordinates and the result
	// Handler from the enclosing method.
	class LocationDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
									ServiceProxy service = new ServiceProxy(DrawerLocationActivity.this,
					                        settings.getContext(), clientKey,
					                        settings.getConnectionTimeout(), settings.getSoTimeout());
											
		try {
												JavaScriptSerializer serializer = new JavaScriptSerializer();
			String output;
		    String url = String.format(Locale.US, serviceUrl, coordinates[0], coordinates[1]);
		

	    // The older mode sends a GET with the coordinates in the query string. The newer mode
	    // POSTs serialized LocationCoordinates to the URL with its query removed; for example,
	    // "a/b?x=1" becomes "a/b".
	    if (!settings.getUseNewSecurityMethods()) {
			output = service.webGet(url);
	    } else {
	    	LocationCoordinates locationCoors = new LocationCoordinates();
	    	locationCoors.Latitude = coordinates[0];
	    	locationCoors.Longitude = coordinates[1];
		    String data = serializer.serialize(locationCoors);	
		    url = url.split("\\?")[0];
		    output = service.webInvoke(url, "POST", data);
	    }
			// Assigned on the background thread and read by the Handler after the message below
			// arrives.
			locationData = serializer.deserialize(LocationData.class, output); 						
		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
			Log.e("Location data connectivity error", e.getMessage());
		}
		// Any failure, including a deserialization error, leaves locationData null, which the
		// Handler treats as nothing to render.
		locationData = null;
		} finally {			service.close();
			}
												// Sent on success and on failure, so the wait
												// overlay is hidden in every case.
												locationDataHandler.sendEmptyMessage(0);
		return null;
		}
		}
	new LocationDataTask().execute();
		}
	}

	/**
	 * Shows a modal alert whose Ok button only dismisses it.
	 */
	private void displayError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	
		{
			
			public void onClick(DialogInterface dialog, int which) {
			}
					});
				
			AlertDialog alert = builder.create();
			alert.show();
		}

	/**
	 * The built-in pair is returned when the helper string is null, blank or not exactly two
	 * comma-separated parts. With two parts, the result becomes null and is replaced only if both
	 * parse. For example, "12.5,-3.25" gives {12.5, -3.25}, "12.5,abc" gives null, and "12.5"
	 * gives the default.
	 */
	private double[] getCoordinates() {
		double[] coordinates = new double[] { 40.753125, -73.506656 };
		String coordinateString = this.locationHelper.getCoordinates();
	
		if (coordinateString != null && coordinateString.trim().length() > 0) {
			
			String coordinateArray[] = coordinateString.split(",");
			
			if (coordinateArray.length == 2) {
				coordinates = null;
				
				try {
					
					coordinates = new double[] {
		                Double.parseDouble(coordinateArray[0]),
		                Double.parseDouble(coordinateArray[1]),
		            };
	        } catch (Exception e) {

		            }
		        }
		    }
		return coordinates;
		}

	/**
	 * Centers on the fetched location, clears all markers and pins, then adds a current-location
	 * marker that has no Pin, so it is left out of the bounds and the info-window lookups. Then it
	 * adds a Pin for each location that has both a Name and an Address.
	 */
	private void renderLocations(boolean displayLocations) throws IOException {
		
		if (locationData != null) {
			setLocationAndZoom(locationData.Latitude, locationData.Longitude);
			GoogleMap map = getMap();
			map.clear();
			pins.clear();
			
			double[] currentCoordinates = getCoordinates();
			
			if (currentCoordinates != null) {
			
				// Insert current location marker
				Location currentLocation = new Location();
	            currentLocation.ID = 0;
	            currentLocation.Name = "Current location";
	            currentLocation.Latitude = currentCoordinates[0];
	            currentLocation.Longitude = currentCoordinates[1];
	            
	            LatLng location = new LatLng(currentLocation.Latitude, currentLocation.Longitude);
            	this.currentLocation = map.addMarker(new MarkerOptions().position(location).title(currentLocation.Name)
            			.icon(BitmapDescriptorFactory.fromBitmap(getMarkerIcon("ic_mylocation.png"))));
			}
			
			if (displayLocations) {
				// This branch runs only when the Handler has seen a non-null, non-empty Locations
				// array.
				for (int i = 0; i < locationData.Locations.length; i++) {
					Location locationToOverlay = locationData.Locations[i];
					if (locationToOverlay != null && locationToOverlay.Name != null && locationToOverlay.Address != null) {
						LatLng location = new LatLng(locationToOverlay.Latitude, locationToOverlay.Longitude);
						String addressText = locationToOverlay.Address.toString();
						// Long addresses are cut to their first 18 characters; a 30-character text
						// becomes 18 characters plus ". . . ⇒". Shorter text is kept whole with
						// the same suffix.
						String address = addressText.substring(0, Math.min(18, addressText.length())) + ". . . \u21d2";
						Marker marker = map.addMarker(new MarkerOptions().position(location).title(locationToOverlay.Name)
								.snippet(address).icon(BitmapDescriptorFactory.fromBitmap(getMarkerIcon("ic_red_pin.png"))));                                                                                                                                                                                       
						pins.add(new Pin(this, marker, locationToOverlay));
					}
				}
			}
			// Fits the map view to all pin locations.
			if (pins.size() > 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Pin pin : pins) {
					builder.include(pin.getMarker().getPosition());
				}
				
				LatLngBounds bounds = builder.build();
				// Fits all pins with 24 pixels of padding.
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 24));
				// Records the fitted target, so this move does not count as a user pan in
				// onCameraChange.
				setLastLocation(map.getCameraPosition().target);
				map.setOnMapLoadedCallback(this);
				// The list button, reached through the base class, appears only once at least one
				// pin is shown.
				listButton.setVisibility(View.VISIBLE);
			}

		}

	}

	@Override
	public void connectivityLost() {
		this.connectionBox.setVisibility(View.VISIBLE);
	}

	@Override
	public void connectivityFound() {
		this.connectionBox.setVisibility(View.GONE);		
	}

    @Override
    public void progressOn() {
		if (timer != null) {
			timer.cancel();
		}
		if (waitLayout != null) {
			AVLoadingIndicatorView progressBar = (AVLoadingIndicatorView) waitLayout.findViewById(PROGRESS_ID); 
			progressBar.setVisibility(View.VISIBLE);
			waitLayout.setVisibility(View.VISIBLE);
		}
    }

    @Override
    public void progressOff() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				mTimerHandler.post(new Runnable() {
					@Override
					public void run() {
						turnProgressOff();
					}
				});
			}
		};
		timer.schedule(timerTask, 750);		
    }
    
    private void turnProgressOff() {
		if (waitLayout != null) {
			AVLoadingIndicatorView progressBar = (AVLoadingIndicatorView) waitLayout.findViewById(PROGRESS_ID); 
			progressBar.setVisibility(View.GONE);
			waitLayout.setVisibility(View.GONE);
		}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (super.getDrawerMenuHelper().isDrawerOpen()) {
    			// If the drawer is open, close it
    			super.getDrawerMenuHelper().closeDrawer();
    		} else {
    			// Opens the menu
    			super.onMenuClicked(0);
    		}
    		result = true;
    	} else {
    		result = super.onKeyDown(keyCode, event);
    	}

    	return result;
    }
    
    // Reports the initiation of this widget to the smartcare reporting API.
    
    class InitReportTask extends AsyncTask<Intent, Void, Void> {
        private static final String EVENT_ID = "Init";
        private static final String FEATURE_NAME = "com.tornetia.smartcare.widgets.locationfinder";
        /**
         * Shadows the activity's settings field; it is reloaded from the application context on
         * the background thread.
         */
        private IntentData settings;

        public InitReportTask() {
        }

        @Override
        protected Void doInBackground(android.content.Intent... params) {
            settings = SettingsHelper.get(getApplicationContext());
            UUID clientKey = ClientKeyHelper.getOrGenerateKey(getApplicationContext());
            EventMetadata metadata = EventHelper.create(getApplicationContext(), helper, EVENT_ID, FEATURE_NAME);

            if (ConnectivityHelper.isOnline(getApplicationContext())) {
                ServiceProxy service = null;

                try {
                    service = new ServiceProxy(getApplicationContext(), settings.getContext(), clientKey,
                                    settings.getConnectionTimeout(), settings.getSoTimeout());
                    JavaScriptSerializer serializer = new JavaScriptSerializer();
                    // Trailing slashes are stripped before the suffix is added, so "base/" and
                    // "base//" both become "base/t3-event".
                    String serviceUrl = settings.getReportingUrl().replaceAll("/+$", "");
                    serviceUrl += "/t3-event";
                    service.webInvoke(serviceUrl, "POST", serializer.serialize(metadata));
                } catch (Exception e) {
                    if (e != null && e.getMessage() != null) {
                        Log.e("Action logging error", e.getMessage());
                    }
                } finally {
                    if (service != null) {
                        service.close();
                    }
                }
            }
            return null;
            }

        }

	}
