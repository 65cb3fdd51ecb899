/*
 * Shows a list of locations carried in the launching Intent as a LocationData extra, with each row
 * built in code to show a name, an address and a distance, and opens a detail screen when a row is
 * tapped. onCreate reads the settings, builds the content (wrapped by the base class's drawer
 * layout), attaches the adapter, and only then sets up the drawer. Row background and arrow
 * drawables are static, shared by every adapter, and loaded once under a lock. A detail screen is
 * started for a result; RESULT_FIRST_USER closes this screen too and passes the same code up,
 * while any other result redraws the rows.
 */
package com.tornetia.smartcare.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetia.smartcare.android.drawerwidgets.BaseActivityForLocationList;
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

public class DrawerLocationListActivity extends BaseActivityForLocationList {
	/**
	 * Seed handed to IdGenerator for this activity's view ids; LocationDetailActivity uses its own
	 * seed.
	 */
	public static final int ACTIVITY_ID_SEED = 14100001;
	/**
	 * Extra key set to true on the detail Intent; LocationDetailActivity reads it to label its
	 * right-hand button "List" rather than "Map".
	 */
	public static final String LAUNCHED_FROM_LIST = "com.tornetia.smartcare.android.t3.notification_list.launched_from_list";

	/**
	 * Shared by all adapters and activity instances and filled by loadMenuItemStates; once all
	 * four are non-null they are never rebuilt, so normalState keeps the menu colors of the first
	 * settings that loaded it.
	 */
	private static Drawable normalState;
	private static Drawable focusedState;
	private static Drawable pressedState;
	private static Drawable arrowIcon;
	/**
	 * Lock for the one-time load in loadMenuItemStates.
	 */
	private static Object syncRoot = new Object();

	/**
	 * Ids for the row's views: RelativeLayout rules in getView refer to them, and findViewById
	 * uses them to find the views in a recycled row.
	 */
	private final int LINEAR_ID;
	private final int TEXT_ID;
	private final int DESCRIPTION_ID;
	private final int DESCRIPTION_2_ID;
	private final int ARROW_ID;

	private IntentData settings;
	private PixelConverter converter;
	private ConnectionToast connectionBox;
	private ListView locationList;

	{
		// The five ids are drawn from the generator in this fixed order; the row layout needs them
		// distinct, because a clash would break both the layout rules and findViewById.
		IdGenerator idGenerator = new IdGenerator(ACTIVITY_ID_SEED);

		LINEAR_ID = idGenerator.getId();
		TEXT_ID = idGenerator.getId();
		DESCRIPTION_ID = idGenerator.getId();
		DESCRIPTION_2_ID = idGenerator.getId();
		ARROW_ID = idGenerator.getId();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redraws the visible rows so getView rebuilds them after the configuration change.
		this.locationList.invalidateViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before drawContent and setLocations, which read colors from settings and pass
		// it to the adapter.
		settings = SettingsHelper.get(this);

		this.converter = new PixelConverter(this);

		// The list is created inside drawContent, so setLocations has to run after this;
		// onCreateDrawer runs last, once the content exists.
		setContentView(super.drawSuperLayout(this.drawContent()));

		this.setLocations();
		
		super.onCreateDrawer(savedInstanceState);
	}

	/**
	 * Builds a vertical stack: connection toast, a 1-pixel separator, the list, and another
	 * 1-pixel separator.
	 */
	private View drawContent() {
		View separator;

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setId(LINEAR_ID);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// A drawable id of 0 means no background resource is set, so the plain background color is
		// used instead.
		if (settings.getBackgroundDrawableId() != 0)
			mainLayout.setBackgroundDrawable(getResources().getDrawable(settings.getBackgroundDrawableId()));
		else
			mainLayout.setBackgroundColor(settings.getBackgroundColor());
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		this.connectionBox = new ConnectionToast(this);
		mainLayout.addView(this.connectionBox);

		separator = new View(this);
		separator.setBackgroundColor(settings.getSeparatorColor());
		separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		mainLayout.addView(separator);

		this.locationList = new ListView(this);
		this.locationList.setId(android.R.id.list);
		this.locationList.setBackgroundColor(settings.getMenuColor()[1]);
		this.locationList.setItemsCanFocus(true);
		// Turning off the scrolling cache and using a fully transparent cache color hint keeps the
		// gradient background visible while scrolling, instead of a solid fill.
		this.locationList.setScrollingCacheEnabled(false);
		this.locationList.setVerticalFadingEdgeEnabled(false);
		this.locationList.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, settings.getMenuColor()));
		this.locationList.setCacheColorHint(Color.parseColor("#00000000"));
		// When true, the divider blends horizontally from the menu color at both edges into the
		// separator color at the center; otherwise all three stops are the separator color, giving
		// a uniform line.
		if (settings.isMenuListDividerSolid()) {
			int[] dividerColors = new int[] { settings.getMenuColor()[1], settings.getSeparatorColor(), settings.getMenuColor()[1] };
			this.locationList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, dividerColors));
			this.locationList.setDividerHeight(1);
		}
		else {
			int[] dividerColors = new int[] { settings.getSeparatorColor(), settings.getSeparatorColor(), settings.getSeparatorColor() };
			this.locationList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, dividerColors));
			this.locationList.setDividerHeight(1);
		}
		this.locationList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		mainLayout.addView(this.locationList);

		separator = new View(this);
		separator.setBackgroundColor(settings.getSeparatorColor());
		separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		mainLayout.addView(separator);

		return mainLayout;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 (RESULT_FIRST_USER) is passed up so the caller can close in turn. Any other
		// result only redraws the rows, and the request code is not checked.
		if (resultCode == RESULT_FIRST_USER) {
			this.setResult(RESULT_FIRST_USER);
			finish();
			overridePendingTransition(0, 0);
		}
		else {
			this.locationList.invalidateViews();
		}
	}

	private void setLocations() {
		// The same extra key carries a single Location to LocationDetailActivity; here it must
		// hold a LocationData.
		Serializable data = this.getIntent().getSerializableExtra("com.tornetia.smartcare.android.t3.notification_list.location_data");
		// A missing extra, a value of another type or a null Locations array means no adapter is
		// set and the list stays empty.
		if ((data != null) && (data instanceof LocationData)) {
			LocationData locationData = (LocationData)data;
			if (locationData != null && locationData.Locations != null) {
				LocationListAdapter adapter = new LocationListAdapter(this, settings, locationData.Locations, locationData.Units);
				this.setListAdapter(adapter);
			}
		}
	}

	/**
	 * Uses ArrayAdapter only to hold the items; getView builds every row itself, so the layout
	 * resource passed to super is never inflated.
	 */
	private class LocationListAdapter extends ArrayAdapter<Location> {

		private final IntentData settings;
		private final String units;

		public LocationListAdapter(Context context, IntentData settings, Location[] Locations, String units) {
			super(context, android.R.layout.activity_list_item, Locations);

			this.settings = settings;
			this.units = units;

			// Loads the shared drawables in the constructor so they exist before the first
			// getView.
			this.loadMenuItemStates(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are only ever built below, so a convertView handed back for reuse already holds
			// the views with these ids.
			View item = convertView;
			ListView locationList = (ListView)parent;
			TextView textView;
			TextView descriptionView;
			TextView description2View;
			ImageView arrowView;

			if (item == null) {
				RelativeLayout layout = new RelativeLayout(this.getContext());
				// Padding, margins and sizes in this row are raw pixels and are not passed through
				// the converter.
				layout.setPadding(10, 10, 10, 10);

				textView = new TextView(this.getContext());
				textView.setId(TEXT_ID);
				textView.setTextColor(this.settings.getMenuTextColor()[0]);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setEllipsize(TruncateAt.END);
				textView.setMaxLines(1);
				textView.setHorizontallyScrolling(true);
				textView.setPadding(0, 0, 0, 3);
				RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// A RelativeLayout resolves rules by id, so LEFT_OF ARROW_ID works even though the
				// arrow is added after this view; it keeps the text from running under the arrow.
				textViewParams.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				layout.addView(textView, textViewParams);

				descriptionView = new TextView(this.getContext());
				descriptionView.setId(DESCRIPTION_ID);
				descriptionView.setTextColor(this.settings.getMenuTextColor()[1]);
				descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				descriptionView.setEllipsize(TruncateAt.END);
				descriptionView.setMaxLines(1);
				descriptionView.setHorizontallyScrolling(true);
				RelativeLayout.LayoutParams descriptionViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				descriptionViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				descriptionViewParams.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				descriptionViewParams.addRule(RelativeLayout.BELOW, TEXT_ID);
				layout.addView(descriptionView, descriptionViewParams);

				description2View = new TextView(this.getContext());
				description2View.setId(DESCRIPTION_2_ID);
				description2View.setTextColor(this.settings.getMenuTextColor()[1]);
				description2View.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				description2View.setEllipsize(TruncateAt.END);
				description2View.setMaxLines(1);
				description2View.setHorizontallyScrolling(true);
				description2View.setPadding(0, 5, 0, 0);
				RelativeLayout.LayoutParams description2ViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				description2ViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				description2ViewParams.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				description2ViewParams.addRule(RelativeLayout.BELOW, DESCRIPTION_ID);
				layout.addView(description2View, description2ViewParams);

				arrowView = new ImageView(this.getContext());
				arrowView.setId(ARROW_ID);
				// arrowIcon is null when r_arrow.png failed to load; the ImageView then stays
				// empty but keeps its 10-pixel side margins.
				if (arrowIcon != null)
					arrowView.setImageDrawable(arrowIcon);
				RelativeLayout.LayoutParams arrowViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				arrowViewParams.setMargins(10, 0, 10, 0);
				arrowViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				arrowViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
				arrowView.setLayoutParams(arrowViewParams);
				layout.addView(arrowView);

				item = layout;
			}

			// A new state list is made on every call, including for recycled rows. The first
			// matching state wins, so a row that is both selected and pressed shows focusedState,
			// and the wildcard must stay last as the fallback.
			StateListDrawable states = new StateListDrawable();
			states.setDither(true);
			states.addState(new int[] { android.R.attr.state_selected }, focusedState);
			states.addState(new int[] { android.R.attr.state_pressed }, pressedState);
			states.addState(StateSet.WILD_CARD, normalState);
			item.setBackgroundDrawable(states);

			// When this is null, a recycled row keeps the texts and click handler it had before.
			Location location = (Location)locationList.getItemAtPosition(position);
			if (location != null) {
				textView = (TextView)item.findViewById(TEXT_ID);
				if (textView != null)
					textView.setText(location.toString());
				descriptionView = (TextView)item.findViewById(DESCRIPTION_ID);
				if (descriptionView != null)
					descriptionView.setText(location.Address != null ? location.Address.toString() : "");
				description2View = (TextView)item.findViewById(DESCRIPTION_2_ID);
				if (description2View != null)
					description2View.setText(String.format("%.2f %s", location.Distance, this.units != null ? this.units.toLowerCase() : "miles"));
				final Location finalLocation = location;
				item.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						launchDetailActivity(finalLocation);
					}
				});
			}

			return item;
		}

		/**
		 * Double-checked load: the outer test skips the lock once all four are set, and the inner
		 * test stops a second thread from reloading. Because arrowIcon stays null after a failed
		 * load, this block runs again for every new adapter in that case.
		 */
		private void loadMenuItemStates(Context context) {
			if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {
				synchronized (syncRoot) {
					if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {

						// Built from the menu colors of whichever adapter's settings reach this
						// point first.
						normalState = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, settings.getMenuColor());
						try {
							focusedState = ImageLoader.load(context, "menuitem_background_focus.9.png");
							pressedState = ImageLoader.load(context, "menuitem_background_pressed.9.png");
						}
						catch (IOException e) {
							// If either nine-patch fails to load, both focus and press fall back
							// to normalState, even when the focus image loaded.
							focusedState = normalState;
							pressedState = normalState;
						}
						try {
							arrowIcon = ImageLoader.load(context, "r_arrow.png");
						}
						catch (IOException e) {
							arrowIcon = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the location has a Name. The title comes from the base class's title
	 * view, and the result comes back to onActivityResult under
	 * DrawerLocationActivity.DETAILS_CODE.
	 */
	private void launchDetailActivity(Location location) {
		if (location != null && location.Name != null) {
			Intent intentToLaunch = new Intent(this, DrawerLocationDetailActivity.class);
			// No open animation here, which matches the overridePendingTransition(0, 0) calls used
			// when screens close.
			intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intentToLaunch.putExtra(LAUNCHED_FROM_LIST, true);
			intentToLaunch.putExtra("com.tornetia.smartcare.android.t3.notification_list.title", this.title.getText());
			if (location != null)
				intentToLaunch.putExtra("com.tornetia.smartcare.android.t3.notification_list.location_data", location);
			// startActivityIfNeeded only starts the detail screen when an activity other than this
			// one would handle the Intent.
			this.startActivityIfNeeded(intentToLaunch, DrawerLocationActivity.DETAILS_CODE);
		}
	}

	/**
	 * Connectivity callbacks show or hide the toast built in drawContent, so they are only valid
	 * after onCreate has run.
	 */
	public void connectivityLost() {
		this.connectionBox.show();
	}

	public void connectivityFound() {
		this.connectionBox.hide();
	}

	/**
	 * The progress callbacks do nothing on this screen.
	 */
	public void progressOn() {
	}

	public void progressOff() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back key-down is consumed: an open drawer is closed, and with the drawer closed
		// nothing happens, so the default back handling is never reached from here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {		
			if (this.getDrawerMenuHelper().isDrawerOpen()) {				
				this.getDrawerMenuHelper().closeDrawer();
			}
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
}
