/*
 * Shows places returned by a web service as pins on a Google map, inside a screen built entirely
 * in code. onCreate builds the title bar, offline banner, map container, redo-search button and a
 * blocking wait overlay, starts location updates, adds the map fragment and posts a startup event
 * in the background. The first onResume wires the map listeners and calls setLocations, which
 * reads the device coordinates, centres the camera and fetches data on a background task; a
 * main-thread handler then hides the overlay and draws the pins. locationData is shared by all of
 * these: it holds the fetched results and also the last known camera centre, which the camera
 * listener compares against to decide when to offer a new search. Tapping an info window opens the
 * detail screen, and the List button opens the list screen.
 */
package com.tornetia.smartcare.android.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
 * The activity is its own listener for every map callback it registers, and its own info window
 * adapter. It is also the receiver of the connectivity callbacks declared by the superclass.
 */
public class LocationActivity extends ConnectivityMonitorFragmentActivity implements
    GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
    GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.InfoWindowAdapter {
    
    /**
     * Intent extra keys shared with the list and detail screens: the title text and the serialized
     * location payload.
     */
    public static final String TITLE_KEY                              = "com.tornetia.smartcare.android.t3.notification_list.title";
    public static final String LOCATION_DATA_KEY                      = "com.tornetia.smartcare.android.t3.notification_list.location_data";
    
    /**
     * Request codes for startActivityIfNeeded. onActivityResult does not tell them apart; it
     * reacts only to the result code.
     */
    public static final int LIST_CODE                                 = 2121;
    public static final int DETAILS_CODE                              = 2122;
    
    /**
     * Delay in milliseconds before progressOff actually hides the wait overlay.
     */
    private static final long WAIT_TIMER                              = 750;
    public static final int ACTIVITY_ID_SEED                          = 14000001;
    
    /**
     * One entry per drawn result marker, rebuilt by renderLocations. The current-location marker
     * is never added here, so the info-window lookups below find nothing for it.
     */
    private List<Pin> pins                                            = new ArrayList<Pin>();
    private Marker currentLocation;
    
    private boolean hasConnectivity;
    private RelativeLayout connectionBox;
    private UUID clientKey;
    
    private SupportMapFragment mapFragment;
    
    private RelativeLayout     containerLayout;
    private Timer              timer;
    private WidgetHelper       helper;
    private IntentData         settings;
    private TextView           title;
    private Button             listButton;
    private Button             redoSearchButton;
    private LinearLayout       waitLayout;
    private LocationHelper     locationHelper;
    private LocationData       locationData;
    /**
     * Set when the Play services check or the fragment setup in onCreate throws. onResume then
     * skips map setup, and a later resume relaunches the activity.
     */
    private boolean            falseStart      = false;
    final int                            RQS_GooglePlayServices = 1;
    
    /**
     * True only until the end of the first onResume, so listener wiring and the first search run
     * once.
     */
    boolean firstTime = true;
    
    /**
     * Set by a marker tap so the camera move that follows it does not bring up the redo-search
     * button; onCameraChange clears it.
     */
    boolean markerClick = false;
    
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from the
     * Timer thread run where views may be changed.
     */
    private Handler    mTimerHandler       = new Handler();
    
    /**
     * Hands out ids in sequence from the seed, so the fields below get consecutive ids in
     * declaration order. The RelativeLayout BELOW and LEFT_OF rules in onCreate refer to views by
     * these ids.
     */
    protected IdGenerator  generator                       = new IdGenerator( ACTIVITY_ID_SEED );
    private final int      MAIN_ID                         = generator.getId();
    private final int      TITLE_BAR_ID                    = generator.getId();
    private final int      SEPARATOR_ID                    = generator.getId();
    private final int      CONTAINER_ID                    = generator.getId();
    private final int      MAP_ID                          = generator.getId();
    private final int      MY_LOCATION_BUTTON_ID           = generator.getId();
    private final int      FRAME_LAYOUT_ID                 = generator.getId();
    private final int      BOX_ID                          = generator.getId();
    
    /**
     * On any result other than SUCCESS, it optionally shows a dialog offering the Play Store
     * update or cancelling out of the activity, and then always throws IllegalArgumentException.
     * Callers catch that exception to skip map work, so the true return only ever means success.
     */
    private boolean checkGooglePlayServices(boolean popMenu) {
        // Get the error code
        final int errorCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS)
        {
            if (popMenu) {
                try {
                    GooglePlayServicesUtil.getErrorDialog(errorCode, this,
                            RQS_GooglePlayServices);
                } catch (Exception e) {
                }

                // Create a new dialog for the user
                android.app.AlertDialog.Builder bBuilder = new android.app.AlertDialog.Builder(
                        this);
                bBuilder.setTitle("Update Google Play services");
                bBuilder.setMessage("This app won't run unless you update Google Play services.");
                bBuilder.setCancelable(true);
                bBuilder.setPositiveButton("Update",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                Intent upgradeIntent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                                startActivity(upgradeIntent);
                            }
                        });
                bBuilder.setNegativeButton("Cancel",
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Cancelling ends this screen with RESULT_CANCELED and no exit
                                // animation, the same way the Home button does.
                                setResult( RESULT_CANCELED );
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        });

                bBuilder.show();
            }
            // The exception is thrown whether or not the dialog was shown, so the method never
            // returns false.
            throw new IllegalArgumentException( "Need to update Google Play Services" );
        }
        return true;
    }
    
    /**
     * Every call repeats the services check, so any caller can get IllegalArgumentException, and a
     * failed check shows the dialog again.
     */
    public GoogleMap getMap() {
        checkGooglePlayServices(true);
        return mapFragment.getMap();
    }
    
    /**
     * Uses the location helper's coordinates, or the fixed fallback pair from getCoordinates, and
     * not the map's own location layer.
     */
    public LatLng getCurrentLocation() {
        double[] location = getCoordinates();
        return new LatLng(location[0], location[1]);
    }
    
    /**
     * Writes into locationData, so this does nothing until a fetch has succeeded. It overwrites
     * the centre that came from the service.
     */
    public void setLastLocation(LatLng location) {
        if (locationData != null) {
            locationData.Latitude = location.latitude;
            locationData.Longitude = location.longitude;
        }
    }
    
    /**
     * onCameraChange depends on this exception to treat "no data yet" as "position unchanged".
     */
    public LatLng getLastLocation() {
        if (locationData == null) {
            throw new NullPointerException( "locationData is not ready yet" );
        }
        return new LatLng( locationData.Latitude, locationData.Longitude );
    }
    
    /**
     * Locations with no name are ignored. Because of this check the inner null test below always
     * passes.
     */
    public void launchDetailActivity(Location location) {
        if (location == null || location.Name == null) {
            return;
        }
        Intent intentToLaunch = new Intent(this, LocationDetailActivity.class);
        intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intentToLaunch.putExtra(LocationActivity.TITLE_KEY, this.title.getText());
        if (location != null) {
            intentToLaunch.putExtra(LocationActivity.LOCATION_DATA_KEY, location);
        }
        startActivityIfNeeded(intentToLaunch, LocationActivity.DETAILS_CODE);
    }
    
    /**
     * The location argument is not used. The whole locationData object is passed on, so the list
     * screen gets every result.
     */
    public void launchListActivity(Location location) {
        Intent intentToLaunch = new Intent(this, LocationListActivity.class);
        intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intentToLaunch.putExtra(LocationActivity.TITLE_KEY, this.title.getText());
        if (locationData != null) {
            intentToLaunch.putExtra(LocationActivity.LOCATION_DATA_KEY, locationData);
        }
        startActivityIfNeeded(intentToLaunch, LocationActivity.LIST_CODE);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The settings supply every colour, drawable and timeout used below and in the network
        // tasks.
        this.settings = SettingsHelper.get(this);
        this.clientKey = ClientKeyHelper.getOrGenerateKey(this);
        
        this.helper = new WidgetHelper(this.getIntent());
        
        // Connectivity is sampled only here. setLocations rejects every search for the life of the
        // activity if the device was offline at creation.
        hasConnectivity = ConnectivityHelper.isOnline(this);
        PixelConverter converter = new PixelConverter(this);
        
        RelativeLayout mainLayout = new RelativeLayout(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout titleBar = new RelativeLayout(this);
        titleBar.setId( TITLE_BAR_ID );
        ViewGroup.LayoutParams titleBarLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,converter.toUnscaled(40));
        titleBar.setLayoutParams(titleBarLayoutParams);
        titleBar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, this.settings.getPrimaryColor()));

        this.title = new TextView(this);
        this.title.setTextColor(this.settings.getPrimaryTextColor());
        this.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        this.title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        
        // A null value falls back to the built-in title. That title text is also passed on to the
        // list and detail screens.
        String titleText = this.helper.getVariableOrConstant("title");
        if (titleText != null) {
            this.title.setText(titleText);
        } else {
            this.title.setText("Locations");
        }

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.title.setLayoutParams(titleParams);
        titleBar.addView(this.title);
        
        locationHelper = new LocationHelper(this);
        // Listening starts before the map exists, so the helper has time to get a fix before the
        // first onResume asks for coordinates. onDestroy stops it.
        locationHelper.startListening();//call the location helper
        
        Button homeButton = new Button(this, null, android.R.attr.buttonStyleSmall);
        homeButton.setText("Home");
        homeButton.setTextColor(this.settings.getTopBarButtonTextColor());
        homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        homeButton.setWidth(converter.toUnscaled(65));
        homeButton.getBackground().setColorFilter(
                new PorterDuffColorFilter(this.settings.getTopBarButtonColor(),
                        PorterDuff.Mode.MULTIPLY));

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonLayoutParams.setMargins(3, 6, 0, 0);
        homeButton.setLayoutParams(buttonLayoutParams);

        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When opened from the notifications screen, an extra flag is returned with the
                // cancel result, presumably for the caller to read.
                if (LocationActivity.this.helper.getLaunchFromNotifications()) {
                    Intent returnedIntent = new Intent();
                    returnedIntent.putExtra( "com.tornetia.smartcare.android.t3.launch_notifications", true );
                    setResult(RESULT_CANCELED, returnedIntent);
                } else {
                    setResult( RESULT_CANCELED );
                }
                finish();
                overridePendingTransition(0, 0);
            }
        });
        titleBar.addView(homeButton);
        
        listButton = new Button(this, null,
                android.R.attr.buttonStyleSmall);
        listButton.setText("List");
        listButton.setTextColor(this.settings.getTopBarButtonTextColor());
        listButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        listButton.setWidth(converter.toUnscaled(65));
        listButton.getBackground().setColorFilter(
                new PorterDuffColorFilter(this.settings.getTopBarButtonColor(),
                        PorterDuff.Mode.MULTIPLY));
        // Hidden until renderLocations has placed at least one pin, and hidden again at the start
        // of each new search.
        listButton.setVisibility(View.GONE);
        
        buttonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.setMargins(0, 6, 3, 0);
        listButton.setLayoutParams(buttonLayoutParams);
        
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentToLaunch = new Intent(LocationActivity.this, LocationListActivity.class);
                intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intentToLaunch.putExtra(LocationActivity.TITLE_KEY, LocationActivity.this.title.getText());
                if (locationData != null) {
                    intentToLaunch.putExtra(LocationActivity.LOCATION_DATA_KEY, locationData);
                }
                startActivityIfNeeded(intentToLaunch, LocationActivity.LIST_CODE);
            }
        });
        
        titleBar.addView(listButton);
        
        mainLayout.addView(titleBar);
        
        View separator = new View(this);
        separator.setId( SEPARATOR_ID );
        separator.setBackgroundColor( this.settings.getSeparatorColor() );
        
        // The red offline banner sits directly under the title bar and pushes the separator and
        // map down. It starts visible, and only connectivityFound hides it.
        connectionBox = new RelativeLayout(this);
        RelativeLayout.LayoutParams boxLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, converter.toUnscaled(40));
        boxLayoutParams.addRule(RelativeLayout.BELOW, TITLE_BAR_ID);
        connectionBox.setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffff0000, 0xffff0000 }));
        connectionBox.setGravity(Gravity.CENTER);
        connectionBox.setId( BOX_ID );
        TextView ctext = new TextView(this);
        ctext.setText("No internet connection. Retrying . . .");
        ctext.setTextColor(Color.WHITE);
        connectionBox.addView(ctext);
        mainLayout.addView(connectionBox, boxLayoutParams);
        
        // One pixel high. The container and the wait overlay are positioned BELOW this view, so
        // the chain runs title bar, banner, separator, map.
        RelativeLayout.LayoutParams sepLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        sepLayoutParams.addRule( RelativeLayout.BELOW, BOX_ID );
        mainLayout.addView(separator, sepLayoutParams );
        
        containerLayout = new RelativeLayout(this);
        containerLayout.setId(CONTAINER_ID);
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerLayoutParams.addRule(RelativeLayout.BELOW, SEPARATOR_ID);
        mainLayout.addView(containerLayout, containerLayoutParams);

        redoSearchButton = new Button(this, null, android.R.attr.buttonStyleSmall);
        redoSearchButton.setText("Redo search in this area");
        redoSearchButton.setTextColor(this.settings.getPrimaryTextColor());
        redoSearchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // A configured drawable replaces the background entirely. Otherwise the default button
        // background is tinted the same way as the top-bar buttons.
        if (this.settings.getButtonDrawableId() != 0) {
            redoSearchButton.setBackgroundDrawable(getResources().getDrawable(this.settings.getButtonDrawableId()));
        } else {
            redoSearchButton.getBackground().setColorFilter(
                    new PorterDuffColorFilter(this.settings.getTopBarButtonColor(),
                            PorterDuff.Mode.MULTIPLY));
        }
        redoSearchButton.setPadding(
                converter.toUnscaled(7),
                converter.toUnscaled(7),
                converter.toUnscaled(7),
                converter.toUnscaled(7));
        redoSearchButton.setVisibility(View.GONE);
        
        RelativeLayout.LayoutParams redoSearchButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        redoSearchButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        redoSearchButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        redoSearchButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, MY_LOCATION_BUTTON_ID);
        redoSearchButtonLayoutParams.leftMargin = converter.toUnscaled(5);
        redoSearchButtonLayoutParams.rightMargin = converter.toUnscaled(30);
        redoSearchButtonLayoutParams.bottomMargin = converter.toUnscaled(5);
        
        // Searches again around the current camera centre. The camera listener is detached first
        // so the zoom in setLocations does not re-show this button, and a failed services check
        // just leaves the button as it is.
        redoSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    GoogleMap map = getMap();
                    LatLng center = map.getCameraPosition().target;
                    map.setOnCameraChangeListener(null);
                    setLocations(new double[] {center.latitude, center.longitude});
                    redoSearchButton.setVisibility(View.GONE);
                    
                } catch (IllegalArgumentException e) {

                }
            }
        });
        
        mainLayout.addView(redoSearchButton, redoSearchButtonLayoutParams);

        // Added last, so it draws on top of the map and button. It is full screen below the
        // separator.
        waitLayout = new LinearLayout(this);
        waitLayout.setOrientation(LinearLayout.VERTICAL);
        waitLayout.setGravity(Gravity.CENTER);
        waitLayout.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {this.settings.getBackgroundSplashColor()[0],this.settings.getBackgroundSplashColor()[1]}));
        waitLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        
        // These no-op or consuming listeners swallow clicks, long presses and touches, so the map
        // underneath cannot be used while loading.
        waitLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {}
            });
        
        waitLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        
        waitLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        
        // Focus is requested again whenever it is lost. The request is posted so it runs after the
        // current focus change has finished.
        waitLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mainLayout.post(
                        new Runnable() {

                            @Override
                            public void run() {
                                waitLayout.requestFocus();
                            }
                        }
                    );
                }
            }
        });

        String waitMessage = this.helper.getVariableOrConstant("waitMessage");
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setEnabled(true);
        RelativeLayout.LayoutParams waitProgressBarLayoutParams = new RelativeLayout.LayoutParams(converter.toUnscaled(75), converter.toUnscaled(75));
        waitProgressBarLayoutParams.bottomMargin = converter.toUnscaled(25);
        waitLayout.addView(progressBar, waitProgressBarLayoutParams);

        TextView waitText = new TextView(this);
        waitText.setGravity(Gravity.CENTER_HORIZONTAL);
        waitText.setTextColor(this.settings.getBackgroundTextColor());
        waitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        waitText.setLineSpacing(0, (float) 1.2);
        waitText.setPadding(converter.toUnscaled(25), 0, converter.toUnscaled(25), 0);
        if (waitMessage != null && waitMessage.trim().length() > 0) {
            waitText.setText(waitMessage.trim());
        } else {
            waitText.setText("Loading...");
        }
        LinearLayout.LayoutParams waitTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        waitLayout.addView(waitText, waitTextLayoutParams);
        waitLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams waitLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        waitLayoutParams.addRule(RelativeLayout.BELOW, SEPARATOR_ID);
        mainLayout.addView(waitLayout, waitLayoutParams);
        // Shows the overlay and cancels any pending hide. It stays up until a search finishes or
        // fails.
        progressOn();
        
        setContentView(mainLayout);
        
        // On failure the fragment is not added and falseStart makes onResume skip all map work.
        try {
            checkGooglePlayServices(true);
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions());
            getSupportFragmentManager().beginTransaction().add(containerLayout.getId(), mapFragment).commit();
        } catch (Exception e) {
            falseStart = true;
        }
        
        // The startup event is sent whether or not the map could be created.
        new InitReportTask().execute();
    }
    
    /**
     * Returns null when the asset cannot be read. That null goes straight into
     * BitmapDescriptorFactory.fromBitmap.
     */
    private Bitmap getMarkerIcon(String fileName) {
        Bitmap icon = null;
        try {
            icon = ImageLoader.load(this, fileName).getBitmap();
        } catch (IOException e) {
        }
        return icon;
    }

    private void setLocationAndZoom(double lat, double lng, int zoom) {
        LatLng location = new LatLng(lat, lng);
        setLocationAndZoom(location, zoom);
    }

    /**
     * The centre is moved instantly and the zoom is then animated, so each of these moves fires
     * the camera listener if it is attached.
     */
    private void setLocationAndZoom(LatLng location, int zoom) {
        GoogleMap map = getMap();
        map.moveCamera(CameraUpdateFactory.newLatLng(location));
        map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }
    
    private void setLocationAndZoom(double lat, double lng) {
        LatLng location = new LatLng(lat, lng);
        setLocationAndZoom(location);
    }
    
    private void setLocationAndZoom(LatLng location) {
        GoogleMap map = getMap();
        map.moveCamera(CameraUpdateFactory.newLatLng(location));
    }
    
    public void onResume() {
        super.onResume();
        
        // After a false start, the first resume does nothing. Any later resume, such as returning
        // from the update dialog, restarts the activity with its original intent so the services
        // check runs again.
        if (!firstTime && falseStart) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        
        if (firstTime && !falseStart) {
            try {
                GoogleMap map = getMap();
                // Listeners are wired only here, on the first successful resume. The camera
                // listener is left out on purpose; onMapLoaded attaches it once the map has
                // rendered.
                map.setMyLocationEnabled(true);
                map.setOnMyLocationButtonClickListener(this);
                map.setOnMarkerClickListener(this);
                map.setOnInfoWindowClickListener(this);
                map.setOnMapClickListener(this);
                map.setOnMapLoadedCallback(this);
                map.setInfoWindowAdapter(this);
                UiSettings setting = map.getUiSettings();
                setting.setMyLocationButtonEnabled( true );
                setting.setZoomControlsEnabled(false);
                setLocations();
            } catch (IllegalArgumentException e) {
                // firstTime stays true, so the next resume tries the setup again.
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
        // Returning true stops the map's default recentring; the camera jumps to the helper's fix
        // instead.
        return true;
    }
    
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Detaching the camera listener here, then re-registering the map-loaded callback, lets
        // onMapLoaded attach it again later. markerClick covers the case where the listener is
        // still attached when the marker-centring move arrives.
        hideRedoSearchButton();
        GoogleMap map = getMap();
        map.setOnCameraChangeListener(null);
        map.setOnMapLoadedCallback(this);
        markerClick = true;
        for (Pin pin : this.pins) {
        }
        // False keeps the default marker behaviour of centring the camera and opening the info
        // window.
        return false;
    }
    
    @Override
    public void onInfoWindowClick(Marker marker) {
        for (Pin pin : this.pins) {
            // The marker is matched by identity through the pin list. A tap on the
            // current-location marker's window matches no pin and opens nothing.
            if (pin.hasMarker(marker)) {
                marker.hideInfoWindow();
                hideRedoSearchButton();
                launchDetailActivity(pin.getLocation());
            }
        }
    }
    
    LatLng lastPos;
    
    /**
     * A move counts only if a fetch has stored a centre and the new target differs from it. The
     * first real move either consumes markerClick or shows the redo button and detaches this
     * listener until onMapLoaded or onActivityResult attaches it again.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        boolean positionChanged = false;
        try {
            lastPos = getLastLocation();
            positionChanged = (!position.target.equals(lastPos));
        } catch (NullPointerException e) {
            
        }
        if (positionChanged && redoSearchButton.getVisibility() == View.GONE) {
            if (markerClick) {
                markerClick = false;
            } else {
                redoSearchButton.setVisibility(View.VISIBLE);
                try {
                    getMap().setOnCameraChangeListener(null);
                } catch (IllegalArgumentException e) {
                    
                }
            }
            
        }
        // Runs for every callback, so the next comparison is made against the latest target rather
        // than the original search centre.
        setLastLocation(position.target);
    }
    
    @Override
    public void onMapClick(LatLng point) {
        GoogleMap map = getMap();
        UiSettings setting = map.getUiSettings();
        if (setting.isZoomControlsEnabled()) {
            setting.setZoomControlsEnabled(false);
        } else {
            setting.setZoomControlsEnabled(true);
        }
    }
    
    @Override
    public void onMapLoaded() {
        // This is the point where the camera listener is attached, both after the first load and
        // after the re-registration in onMarkerClick and renderLocations.
        getMap().setOnCameraChangeListener(this);
    }
    
    @Override
    protected void onDestroy() {
        // Stops location updates and cancels any pending overlay hide, so no Runnable reaches
        // mTimerHandler after the activity is gone.
        locationHelper.stopListening();
        if (this.timer != null) {
            this.timer.cancel();
        }
        super.onDestroy();
    }
    
    public void hideRedoSearchButton() {
        if (redoSearchButton != null) {
            redoSearchButton.setVisibility(View.GONE);
        }
    }
    
    public View getInfoContents(Marker marker) {
        return null;
    }
    
    /**
     * Returns the pin's own view for result markers. For the current-location marker it returns
     * null, which makes the map call getInfoContents; that also returns null, so the map's default
     * window is used.
     */
    public View getInfoWindow(Marker marker) {
        View infoWindow = null;
        for (Pin pin : this.pins) {
            if (pin.hasMarker(marker)) {
                infoWindow = pin.getInfoWindow();
                break;
            }
        }
        
        return infoWindow;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // RESULT_FIRST_USER from the list or detail screen is passed up and closes this screen as
        // well.
        if ( resultCode == RESULT_FIRST_USER ) {
            setResult( RESULT_FIRST_USER );
            finish();
            overridePendingTransition(0, 0);
        }
        try {
            // The camera listener is reattached after every return, since a marker tap or the redo
            // button may have detached it.
            getMap().setOnCameraChangeListener(this);
        } catch (IllegalArgumentException e) {
            
        }

        
    }
    /**
     * Checks the startup connectivity flag and then the device coordinates. Either failure shows
     * an alert and hides the overlay without making a request.
     */
    private void setLocations() {
        if (!hasConnectivity) {
            displayError("Your device is not connected to any network. This operation cannot continue.");
            progressOff();
            return;
        }

        double[] coordinates = getCoordinates();

        if (coordinates == null) {
            displayError("Your current location is unavailable. Make sure the device GPS settings are turned on.");
            progressOff();
        } else {
            setLocations(coordinates);
        }
    }

    private void setLocations(final double[] coordinates) {
        // serviceUrl is used as a format string that gets latitude and longitude, in that order.
        final String serviceUrl = this.helper.getVariableOrConstant("serviceUrl");

        if (serviceUrl == null || serviceUrl.trim().length() == 0) {
            displayError("No service URL has been specified.");
            progressOff();
            return;
        }
        
        // Hides the List button and moves the camera to the search point at zoom 12 before the
        // request goes out, so the old pins stay visible until the results arrive.
        this.listButton.setVisibility(View.GONE);
        this.setLocationAndZoom(coordinates[0], coordinates[1], 12);

        // This handler is created on the main thread here, so handleMessage can touch views. It
        // hides the wait overlay, then draws nothing when the fetch left locationData null.
        final Handler locationDataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressOff();
                if (locationData != null) {
                    String noLocationsText = LocationActivity.this.helper.getVariableOrConstant("noLocationsText");
                    // With results, pins are drawn and the camera fits them. With an empty or
                    // missing array, only the current-location marker is drawn, the redo button is
                    // offered, and the optional configured message is shown.
                    if (locationData.Locations != null && locationData.Locations.length != 0) {
                        try {
                            renderLocations(true);
                        } catch (IOException e) {
                            Log.e("Error rendering locations", e.getMessage());
                        }
                    } else {
                        redoSearchButton.setVisibility(View.VISIBLE);
                        try {
                            renderLocations(false);
                        } catch (IOException e) {
                            Log.e("Error rendering current location", e.getMessage());
                        }
                        if (noLocationsText != null && noLocationsText.trim().length() > 0) {
                            displayError(noLocationsText);
                        }
                    }
                }
            }
        };

        class LocationDataTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                // Built on the worker thread and closed in finally whatever the outcome.
                ServiceProxy service = new ServiceProxy(LocationActivity.this, settings.getContext(), clientKey, settings.getConnectionTimeout(),settings.getSoTimeout());

                try {
                    JavaScriptSerializer serializer = new JavaScriptSerializer();
                    // Locale.US keeps a '.' as the decimal separator when the coordinates are
                    // placed in the URL.
                    String formattedUrl = String.format(Locale.US, serviceUrl, coordinates[0], coordinates[1]);
                    String output;
                    // Old mode sends the coordinates in the formatted URL as a GET. New mode drops
                    // everything after the first '?' and POSTs the coordinates as a serialized
                    // LocationCoordinates body.
                    if (!settings.getUseNewSecurityMethods()) {
                        output = service.webGet(formattedUrl);
                    } else {
                        LocationCoordinates locationCoors=new LocationCoordinates();
                        locationCoors.Latitude = coordinates[0];
                        locationCoors.Longitude = coordinates[1];
                        String data = serializer.serialize(locationCoors);
                        output = service.webInvoke(formattedUrl.split("\\?")[0], "POST", data);
                    }
                    // locationData is written on the worker thread and read by the handler only
                    // after the message below has been sent.
                    locationData = serializer.deserialize(LocationData.class, output);
                } catch (Exception e) {
                    if (e != null && e.getMessage() != null) {
                        Log.e("Location data connectivity error",e.getMessage());
                    }
                    // On any failure the data is cleared, so the handler only hides the overlay
                    // and draws nothing.
                    locationData = null;
                } finally {
                    service.close();
                }

                locationDataHandler.sendEmptyMessage(0);

                return null;
            }

        }

        new LocationDataTask().execute();
    }

    /**
     * A one-button alert that only dismisses itself. It does not change any state.
     */
    private void displayError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The fixed pair is returned when the helper reports nothing usable. Null is returned only
     * when there are exactly two comma-separated parts and parsing fails: "12.5,-3.25" gives
     * {12.5, -3.25}, "abc" gives the fallback, and "a,b" gives null.
     */
    private double[] getCoordinates() {
        // Fallback when the location helper has no coordinates
    	double[] coordinates = new double[] { 40.753125, -73.506656 };
        String coordinateString = locationHelper.getCoordinates();

        if (coordinateString != null && coordinateString.trim().length() > 0) {
            String[] coordinateArray = coordinateString.split(",");
            
            if (coordinateArray.length == 2) {
                // Cleared before parsing, so a bad pair yields null and not the fallback.
                coordinates = null;
                
                try {
                    coordinates = new double[] { Double.parseDouble(coordinateArray[0]), Double.parseDouble(coordinateArray[1]) };
                } catch (Exception e) {
                }

            }
        }
        
        return coordinates;
    }

    /**
     * Centres on the fetched centre, clears every marker and the pin list, and then redraws. The
     * current-location marker is drawn whenever coordinates exist; result pins are drawn only when
     * displayLocations is true.
     */
    private void renderLocations(boolean displayLocations) throws IOException {
        if (locationData != null) {
            setLocationAndZoom(locationData.Latitude, locationData.Longitude);
            GoogleMap map = getMap();
            map.clear();
            this.pins.clear();
            double[] currentCoordinates = getCoordinates();
            if (currentCoordinates != null) {
                Location currentLocation = new Location();
                currentLocation.ID = 0;
                currentLocation.Name = "Current location";
                currentLocation.Latitude = currentCoordinates[0];
                currentLocation.Longitude = currentCoordinates[1];
                LatLng location = new LatLng(currentLocation.Latitude, currentLocation.Longitude);
                this.currentLocation = map.addMarker(new MarkerOptions()
                .position(location).title(currentLocation.Name)
                .icon(BitmapDescriptorFactory.fromBitmap(getMarkerIcon("ic_mylocation.png"))));
            }
            
            if (displayLocations) {
                for (int i = 0; i < locationData.Locations.length; ++i) {
                    Location locationToOverlay = locationData.Locations[i];
                    // Entries without a name or address are skipped, so pins can be fewer than
                    // Locations.length.
                    if (locationToOverlay == null || locationToOverlay.Name == null || locationToOverlay.Address == null) {
                        continue;
                    }
                    
                    LatLng location = new LatLng(locationToOverlay.Latitude, locationToOverlay.Longitude);
                    String addressText = locationToOverlay.Address.toString();
                    // Addresses longer than 18 characters are cut to 18 before the ellipsis and
                    // arrow are added: "1234 Long Street Name Ave" becomes "1234 Long Street N. .
                    // . ⇒".
                    String address = (addressText.length() > 18 ? addressText.substring(0,18) : addressText) + ". . . \u21D2";
                    Marker marker = map.addMarker(new MarkerOptions()
                    .position(location).title(locationToOverlay.Name).snippet(address)
                    .icon(BitmapDescriptorFactory.fromBitmap(getMarkerIcon("ic_red_pin.png"))));
                    this.pins.add(new Pin(this, marker, locationToOverlay));
                }
                
                if (pins.size() > 0) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    
                    for (Pin pin : this.pins) {
                        builder.include(pin.getMarker().getPosition());
                    }
                    LatLngBounds bounds = builder.build();
    
                    // Fits every pin with 24 pixels of padding. The current-location marker is not
                    // part of the bounds.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 24));
                    // Storing the fitted centre means this programmatic move is not later taken as
                    // a user pan, and the map-loaded callback reattaches the camera listener.
                    setLastLocation(map.getCameraPosition().target);
                    map.setOnMapLoadedCallback(this);
                    this.listButton.setVisibility(View.VISIBLE);
                }
            }
            
        }
    }
    
    @Override
    public void connectivityLost() {
        this.connectionBox.setVisibility( View.VISIBLE );
        
    }

    @Override
    public void connectivityFound() {
        this.connectionBox.setVisibility( View.GONE );
        
    }
    
    /**
     * Cancelling first stops a hide that is still scheduled from an earlier progressOff from
     * hiding this newly shown overlay.
     */
    private void progressOn() {
        if (this.timer !=null){
            this.timer.cancel();
        }
        if (this.waitLayout != null) {
            this.waitLayout.setVisibility(View.VISIBLE);
        }

        
    }
    
    /**
     * Each call replaces any earlier Timer, so repeated calls restart the 750 ms countdown rather
     * than stacking hides. The Timer thread only posts; the view change runs on the main thread
     * through mTimerHandler.
     */
    private void progressOff() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        TimerTask updateTask = new TimerTask() {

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
        this.timer.schedule(updateTask, WAIT_TIMER);
    }
    
    private void turnProgressOff() {
        if (this.waitLayout != null) {
            this.waitLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one startup event to the reporting service in the background. It runs only if the
     * device is online at that moment, and failures are only logged.
     */
    class InitReportTask extends AsyncTask<Intent, Void, Void> {

        private static final String FEATURE_NAME = "com.tornetia.smartcare.widgets.locationfinder";
        private static final String EVENT_ID = "Init";

        /**
         * This field shadows the activity's settings and is reloaded from the application context
         * on the worker thread.
         */
        private IntentData settings;


        public InitReportTask() {
        }

        @Override
        protected Void doInBackground(Intent... params) {

            settings = SettingsHelper.get( getApplicationContext() );
            UUID clientKey = ClientKeyHelper.getOrGenerateKey(getApplicationContext());

            EventMetadata metadata = EventHelper.create(getApplicationContext(), helper, EVENT_ID, FEATURE_NAME );

            if (ConnectivityHelper.isOnline(getApplicationContext())) {
                ServiceProxy service = null;

                try {
                    service = new ServiceProxy( getApplicationContext(), settings.getContext(), clientKey, settings.getConnectionTimeout(),settings.getSoTimeout());

                    JavaScriptSerializer serializer = new JavaScriptSerializer();

                    String postUrl = settings.getReportingUrl();
                    // strip the trailing slash if any
                    postUrl = postUrl.replaceAll("/+$", "");
                    postUrl = postUrl + "/t3-event";
                    service.webInvoke(postUrl, "POST", serializer.serialize(metadata));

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
