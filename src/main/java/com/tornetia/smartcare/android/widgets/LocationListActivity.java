/*
 * Builds a themed list screen entirely in code, with colors taken from the IntentData settings, a
 * header holding the title plus Home and Map buttons, a connectivity banner and a ListView of
 * locations read from the launching Intent. Home finishes with RESULT_FIRST_USER and Map with
 * RESULT_OK. Tapping a row opens LocationDetailActivity for that location. A RESULT_FIRST_USER
 * coming back from it is passed on by finishing this screen with the same code. Row background and
 * arrow drawables live in static fields, are filled lazily under a lock and are shared by every
 * instance.
 */
package com.tornetia.smartcare.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetia.smartcare.android.t3.helpers.ConnectionToast;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.ImageLoader;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.widgets.models.Location;
import com.tornetia.smartcare.android.widgets.models.LocationData;

import java.io.IOException;
import java.io.Serializable;

public class LocationListActivity extends ConnectivityMonitorListActivity {
	
	public static final String LAUNCHED_FROM_LIST = "com.tornetia.smartcare.android.t3.notification_list.launched_from_list";
	/**
	 * Seed for the IdGenerator in the constructor; the five view ids below are drawn from it.
	 */
	public static final int ACTIVITY_ID_SEED = 14100001;
	
	/**
	 * Per-instance view ids, set in the constructor and used by getView both for RelativeLayout
	 * rules and for findViewById lookups on recycled rows.
	 */
	private final int LINEAR_ID;
	private final int TEXT_ID;
	private final int DESCRIPTION_ID;
	private final int DESCRIPTION_2_ID;
	private final int ARROW_ID;
	
	private static Drawable normalState;
	private static Drawable focusedState;
	private static Drawable pressedState;
	private static Drawable arrowIcon;
	/**
	 * Lock for the double-checked initialisation of the static drawables in loadMenuItemStates.
	 */
	private static Object syncRoot = new Object();
	
	private ConnectionToast connectionBox;	
	private TextView title;
	private IntentData settings;
	private ListView locationList;
	
	public LocationListActivity() {
		// Ids are taken in this fixed order from a single generator seeded with ACTIVITY_ID_SEED.
		IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);
		LINEAR_ID = generator.getId();
		TEXT_ID = generator.getId();
		DESCRIPTION_ID = generator.getId();
		DESCRIPTION_2_ID = generator.getId();
		ARROW_ID = generator.getId();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Android calls this only when the activity handles the change itself instead of being
		// recreated, so the rows are redrawn here to suit the new configuration.
		locationList.invalidateViews();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be loaded before any view is built, and before setLocations, because the adapter
		// keeps this same settings object for its colors.
		settings = SettingsHelper.get(this); 
		
		PixelConverter converter = new PixelConverter(this);
		
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setId(LINEAR_ID);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// A resource id of 0 means no drawable is configured, so the plain background color is
		// used instead.
		if (settings.getBackgroundDrawableId() != 0) {
			mainLayout.setBackgroundDrawable(this.getResources().getDrawable(settings.getBackgroundDrawableId()));
		} else {
			mainLayout.setBackgroundColor(settings.getBackgroundColor());
		}
		
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		RelativeLayout headerLayout = new RelativeLayout(this);
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, converter.toUnscaled(40)));
		headerLayout.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getPrimaryColor()));
		
		title = new TextView(this);
		title.setTextColor(settings.getPrimaryTextColor());
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		// If the extra is absent the title stays empty; whatever it shows is forwarded to the
		// detail screen in launchDetailActivity.
		String titleString = this.getIntent().getStringExtra("com.tornetia.smartcare.android.t3.notification_list.title");
		if (titleString != null) {
			title.setText(titleString);
		}
		
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.setLayoutParams(titleParams);
		
		headerLayout.addView(title);
		
		Button homeButton = new Button(this, null, android.R.attr.buttonStyleSmall);
		homeButton.setText("Home");
		homeButton.setTextColor(settings.getTopBarButtonTextColor());
		homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		homeButton.setWidth(converter.toUnscaled(65));
		// MULTIPLY tints the stock button background with the configured color while keeping its
		// shading.
		homeButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));
		
		RelativeLayout.LayoutParams homeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		homeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		homeParams.setMargins(3, 6, 0, 0);
		homeButton.setLayoutParams(homeParams);
		
		homeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// RESULT_FIRST_USER is the same code onActivityResult passes upward, so Home
				// unwinds every screen that honours it; overridePendingTransition(0, 0) after
				// finish suppresses the exit animation.
				LocationListActivity.this.setResult(Activity.RESULT_FIRST_USER);
				LocationListActivity.this.finish();
				LocationListActivity.this.overridePendingTransition(0, 0);
			}
		});
		
		headerLayout.addView(homeButton);
		
		Button mapButton = new Button(this, null, android.R.attr.buttonStyleSmall);
		mapButton.setText("Map");
		mapButton.setTextColor(settings.getTopBarButtonTextColor());
		mapButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mapButton.setWidth(converter.toUnscaled(65));
		mapButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));
		
		RelativeLayout.LayoutParams mapParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mapParams.setMargins(0, 6, 3, 0);
		mapButton.setLayoutParams(mapParams);
		
		mapButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// RESULT_OK tells the caller to show the map instead of going home.
				LocationListActivity.this.setResult(Activity.RESULT_OK);
				LocationListActivity.this.finish();
				LocationListActivity.this.overridePendingTransition(0, 0);
			}
		});
		
		headerLayout.addView(mapButton);
		
		mainLayout.addView(headerLayout);
		
		// The banner sits between the header and the list and is shown or hidden by the
		// connectivity callbacks at the end of the class.
		connectionBox = new ConnectionToast(this);
		mainLayout.addView(connectionBox);
		
		View separator = new View(this);
		separator.setBackgroundColor(settings.getSeparatorColor());
		separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		mainLayout.addView(separator);
		
		locationList = new ListView(this);
		// The framework list id lets the inherited setListAdapter call in setLocations find this
		// ListView, as ListActivity requires.
		locationList.setId(android.R.id.list);
		locationList.setBackgroundColor(settings.getMenuColor()[1]);
		locationList.setItemsCanFocus(true);
		locationList.setScrollingCacheEnabled(false);
		locationList.setVerticalFadingEdgeEnabled(false);
		locationList.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getMenuColor()));
		// A transparent cache hint, together with the disabled scrolling cache, keeps the gradient
		// background visible while scrolling.
		locationList.setCacheColorHint(Color.parseColor("#00000000"));
		// Solid style: the one-pixel divider is the separator color in the middle, fading to the
		// second menu color at both ends. Otherwise it is the separator color throughout.
		// getMenuColor() must have at least two entries.
		if (settings.isMenuListDividerSolid()) {
			int[] dividerColors = new int[]{settings.getMenuColor()[1], settings.getSeparatorColor(), settings.getMenuColor()[1]}; 
			locationList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, dividerColors));
			locationList.setDividerHeight(1);
		} else {
			int[] dividerColors = new int[]{settings.getSeparatorColor(), settings.getSeparatorColor(), settings.getSeparatorColor()}; 
			locationList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, dividerColors));
			locationList.setDividerHeight(1);
		}
		locationList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		mainLayout.addView(locationList);
		
		View bottomSeparator = new View(this);
		bottomSeparator.setBackgroundColor(settings.getSeparatorColor());
		bottomSeparator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		mainLayout.addView(bottomSeparator);
		
		this.setContentView(mainLayout);
		// Runs after setContentView so the ListView already exists when the adapter is attached.
		setLocations();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked. Any RESULT_FIRST_USER is propagated by finishing with the
		// same code; every other result only rebinds the visible rows.
		if (resultCode == Activity.RESULT_FIRST_USER) {
			setResult(Activity.RESULT_FIRST_USER);
			finish();
			overridePendingTransition(0, 0);
		} else {
			locationList.invalidateViews();
		}
	}

	private void setLocations() {
		// A missing extra, or one of another type, fails the instanceof test, so no adapter is set
		// and the list stays empty.
		Serializable locationData = this.getIntent().getSerializableExtra("com.tornetia.smartcare.android.t3.notification_list.location_data");
		if (locationData != null && locationData instanceof LocationData) {
			LocationData locations = (LocationData)locationData;
			if (locations != null && locations.Locations != null) {
				LocationListAdapter adapter = new LocationListAdapter(this, settings, locations.Locations, locations.Units);
				this.setListAdapter(adapter);
			}
		}
	}
	
	private class LocationListAdapter extends ArrayAdapter<Location> {
		
		private final IntentData settings;
		private final String units;
		
		public LocationListAdapter(Context context, IntentData settings, Location[] items, String units) {
			// The row layout given to super is never inflated, because getView below builds every
			// row itself and never calls super.getView.
			super(context, android.R.layout.activity_list_item, items);
			this.settings = settings;
			this.units = units;
			// Calling this in the constructor fills the statics before the first getView.
			// normalState uses the menu colors of whichever adapter loads it first, and those stay
			// for later instances.
			loadMenuItemStates(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ListView locationList = (ListView)parent;
			
			// New views are built only when there is no row to recycle; a recycled row keeps its
			// children and ids, so the lookups below work in both cases.
			if (itemView == null) {
				RelativeLayout locationItemLayout = new RelativeLayout(this.getContext());
				locationItemLayout.setPadding(10, 10, 10, 10);
				
				TextView line1 = new TextView(this.getContext());
				line1.setId(TEXT_ID);
				line1.setTextColor(settings.getMenuTextColor()[0]);
				line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				line1.setEllipsize(TruncateAt.END);
				line1.setMaxLines(1);
				// With maxLines 1 and END ellipsizing, long names stay on one line and end in an
				// ellipsis instead of wrapping.
				line1.setHorizontallyScrolling(true);
				line1.setPadding(0, 0, 0, 3);
				RelativeLayout.LayoutParams line1Params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				line1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				line1Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// LEFT_OF keeps the text clear of the arrow. The rule refers to ARROW_ID before
				// the arrow is added, which works because RelativeLayout resolves sibling ids at
				// layout time.
				line1Params.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				locationItemLayout.addView(line1, line1Params);
				
				TextView line2 = new TextView(this.getContext());
				line2.setId(DESCRIPTION_ID);
				line2.setTextColor(settings.getMenuTextColor()[1]);
				line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				line2.setEllipsize(TruncateAt.END);
				line2.setMaxLines(1);
				line2.setHorizontallyScrolling(true);
				RelativeLayout.LayoutParams line2Params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				line2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				line2Params.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				line2Params.addRule(RelativeLayout.BELOW, TEXT_ID);
				locationItemLayout.addView(line2, line2Params);
				
				TextView line3 = new TextView(this.getContext());
				line3.setId(DESCRIPTION_2_ID);
				line3.setTextColor(settings.getMenuTextColor()[1]);
				line3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				line3.setEllipsize(TruncateAt.END);
				line3.setMaxLines(1);
				line3.setHorizontallyScrolling(true);
				line3.setPadding(0, 5, 0, 0);
				RelativeLayout.LayoutParams line3Params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				line3Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				line3Params.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				line3Params.addRule(RelativeLayout.BELOW, DESCRIPTION_ID);
				locationItemLayout.addView(line3, line3Params);
				
				ImageView arrow = new ImageView(this.getContext());
				arrow.setId(ARROW_ID);
				if (arrowIcon != null) {
					arrow.setImageDrawable(arrowIcon);
				}
				RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				arrowParams.setMargins(10, 0, 10, 0);
				arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
				arrow.setLayoutParams(arrowParams);
				locationItemLayout.addView(arrow);
				
				itemView = locationItemLayout;
			}
			
			// A StateListDrawable uses the first state that matches, so the wildcard normal state
			// must come last; selected is tested before pressed. A new one is built on every bind,
			// including for recycled rows.
			StateListDrawable menuItemBackground = new StateListDrawable();
			menuItemBackground.setDither(true);
			menuItemBackground.addState(new int[]{android.R.attr.state_selected}, focusedState);
			menuItemBackground.addState(new int[]{android.R.attr.state_pressed}, pressedState);
			menuItemBackground.addState(StateSet.WILD_CARD, normalState);
			itemView.setBackgroundDrawable(menuItemBackground);

			// Declared final so the click listener below can capture the location bound to this
			// row.
			final Location item = (Location)locationList.getItemAtPosition(position);
			if (item != null) {
				TextView textView = (TextView)itemView.findViewById(TEXT_ID);
				if (textView != null) {
					textView.setText(item.toString());
				}
				
				TextView descriptionView = (TextView)itemView.findViewById(DESCRIPTION_ID);
				if (descriptionView != null) {
					// A null Address writes an empty string, which also clears text left over from
					// a recycled row.
					descriptionView.setText(item.Address != null ? item.Address.toString() : "");
				}
				
				TextView description2View = (TextView)itemView.findViewById(DESCRIPTION_2_ID);
				if (description2View != null) {
					// Example: Distance 3.456 with units "KM" gives "3.46 km", and with null units
					// "3.46 miles". String.format uses the default locale, so the decimal
					// separator can differ.
					description2View.setText(String.format("%.2f %s", item.Distance, (units != null) ? units.toLowerCase() : "miles"));
				}
				
				// Setting a listener replaces the one from the row's previous binding, so a tap
				// always opens the location currently shown.
				itemView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchDetailActivity(item);
					}
				});
			}
			
			return itemView;
		}
		
		// Row drawables are shared by all instances and loaded once.
		private void loadMenuItemStates(Context context) {
			// The outer test skips the lock once everything is loaded, and the inner test stops a
			// second thread from loading again. If the arrow failed to load, it stays null and all
			// four drawables are reloaded the next time an adapter is created.
			if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {
				synchronized(syncRoot) {
					if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {	
						normalState = new GradientDrawable(Orientation.TOP_BOTTOM, settings.getMenuColor());
						try {
							// If either nine-patch fails to load, both states fall back to
							// normalState so every state still has a drawable.
							focusedState = ImageLoader.load(context, "menuitem_background_focus.9.png");
							pressedState = ImageLoader.load(context, "menuitem_background_pressed.9.png");
						} catch (IOException ex) {
							focusedState = normalState;
							pressedState = normalState;
						}
						
						try {
							// A missing arrow leaves arrowIcon null; getView then simply leaves
							// the ImageView empty.
							arrowIcon = ImageLoader.load(context, "ic_menu_arrow.png");
						} catch (IOException ex) {
							arrowIcon = null;
						}
					}
				}
			}
		}
	}
	
	private void launchDetailActivity(Location location) {
		// Locations without a Name are ignored, so tapping their rows does nothing.
		if (location != null && location.Name != null) {
			Intent intentToLaunch = new Intent(this, LocationDetailActivity.class);
			intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intentToLaunch.putExtra(LAUNCHED_FROM_LIST, true);
			intentToLaunch.putExtra("com.tornetia.smartcare.android.t3.notification_list.title", title.getText());
			if (location != null) {
				intentToLaunch.putExtra("com.tornetia.smartcare.android.t3.notification_list.location_data", location);
			}
			// The result arrives in onActivityResult; FLAG_ACTIVITY_NO_ANIMATION matches the
			// unanimated exits used elsewhere on this screen.
			startActivityIfNeeded(intentToLaunch, LocationActivity.DETAILS_CODE);
		}
	}
	
	@Override
	public void connectivityLost() {
		// connectionBox is created in onCreate, and these callbacks toggle the banner beneath the
		// header.
		connectionBox.show();
	}
	
	@Override
	public void connectivityFound() {
		connectionBox.hide();
	}
	
}
