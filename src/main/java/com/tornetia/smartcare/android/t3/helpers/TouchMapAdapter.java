/*
 * Renders ServiceItem entries as list rows built entirely in code: a RelativeLayout holding a
 * title, an optional tip line and a right-hand arrow. The constructor draws four view ids and
 * loads background and arrow drawables into static fields shared by every adapter, so the first
 * adapter to load them fixes their colors and images for all the others. getView builds a row only
 * when none is recycled, then on every call rebuilds the state background and rearranges title and
 * tip according to whether the item has tip text.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.ServiceItem;

import java.io.IOException;
import java.util.ArrayList;

public class TouchMapAdapter extends ArrayAdapter<ServiceItem> {
	public static final int ACTIVITY_ID_SEED = 7101001;

	private final int LAYOUT_ID;
	private final int TEXT1_ID;
	private final int TEXT2_ID;
	private final int ARROW_ID;

	private final IntentData settings;
	/**
	 * Static and loaded once under syncRoot, these drawables are shared by all adapters, whatever
	 * settings each was built with.
	 */
	private static Drawable normalState;
	private static Drawable focusedState;
	private static Drawable pressedState;
	private static Drawable arrowIcon;

	private static Object syncRoot = new Object();

	public TouchMapAdapter(Context context, IntentData settings, ArrayList<ServiceItem> items) {
		super(context, android.R.layout.activity_list_item, items);
		// The ids come from successive getId calls in the order layout, title, tip, arrow; getView
		// finds the views of recycled rows again by these ids.
		IdGenerator idGenerator = new IdGenerator(ACTIVITY_ID_SEED);
		this.LAYOUT_ID = idGenerator.getId();
		this.TEXT1_ID = idGenerator.getId();
		this.TEXT2_ID = idGenerator.getId();
		this.ARROW_ID = idGenerator.getId();

		this.settings = settings;

		loadMenuItemStates(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// The parent is cast to ListView and the item is read from it rather than from this
		// adapter, so the adapter must be attached to a ListView.
		ListView listView = (ListView) parent;
		if (row == null) {
			// build the layout
			RelativeLayout layout = new RelativeLayout(getContext());
			layout.setId(LAYOUT_ID);
			layout.setPadding(10, 10, 10, 10);

			TextView titleView = new TextView(getContext()); // make a new item
			titleView.setId(TEXT1_ID);
			// The first menu text color is used for the title and the second for the tip.
			titleView.setTextColor(settings.getMenuTextColor()[0]); // set its color
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setMaxLines(1);
			titleView.setHorizontallyScrolling(true);
			titleView.setPadding(0, 0, 0, 3);
			layout.addView(titleView); // add this item to our layout

			TextView tipView = new TextView(getContext()); // make a new item
			tipView.setId(TEXT2_ID);
			tipView.setTextColor(settings.getMenuTextColor()[1]); // set its color
			tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tipView.setEllipsize(TextUtils.TruncateAt.END);
			tipView.setMaxLines(1);
			tipView.setHorizontallyScrolling(true);
			layout.addView(tipView); // add this item to our layout

			ImageView arrowImage = new ImageView(getContext());
			arrowImage.setId(ARROW_ID);
			// arrowIcon is null when loading failed, and the ImageView then shows nothing.
			if (arrowIcon != null) {
				arrowImage.setImageDrawable(arrowIcon);
			}
			
			RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpImage.setMargins(10, 0, 10, 0);
			lpImage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpImage.addRule(RelativeLayout.CENTER_VERTICAL);

			arrowImage.setLayoutParams(lpImage);
			layout.addView(arrowImage);

			row = layout;
		}

		// StateListDrawable uses the first state that matches, so the wildcard normal state must
		// stay last; each row gets its own instance because a drawable tracks one view's state.
		StateListDrawable states = new StateListDrawable();
		states.setDither(true);
		states.addState(new int[] { android.R.attr.state_selected }, focusedState);
		states.addState(new int[] { android.R.attr.state_pressed }, pressedState);
		states.addState(StateSet.WILD_CARD, normalState);
		row.setBackgroundDrawable(states);

		ServiceItem item = (ServiceItem) listView.getItemAtPosition(position);
		if (item != null) {
			TextView title = (TextView) row.findViewById(TEXT1_ID);
			title.setText(item.Text);
			TextView tv = (TextView) row.findViewById(TEXT2_ID);
			// With tip text the title sits at the top and the tip below it; with blank or
			// whitespace tip text the tip is emptied and the title centered vertically. Layout
			// params are set on every call because a recycled row may carry the other case's
			// layout.
			if (item.TipText != null && item.TipText.trim().length() != 0) {
				tv.setText(item.TipText);
				
				RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				titleParams.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				title.setLayoutParams(titleParams);
							
				RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				tvParams.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				tvParams.addRule(RelativeLayout.BELOW, TEXT1_ID);
				tv.setLayoutParams(tvParams);
			} else {
				tv.setText("");
				
				RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
				titleParams.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				title.setLayoutParams(titleParams);
							
				RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
				tvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				tvParams.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
				tvParams.addRule(RelativeLayout.BELOW, TEXT1_ID);
				tv.setLayoutParams(tvParams);
			}
			
			ImageView iv = (ImageView) row.findViewById(ARROW_ID);
			// The arrow shows only for groups or items marked to show as a parent; GONE frees its
			// space.
			iv.setVisibility(item.IsGroup || item.ShowAsParent ? View.VISIBLE : View.GONE);
		}

		return row;
	}

	private void loadMenuItemStates(Context context) {
		// Checked twice: outside the lock to skip the work once loaded, and again inside so only
		// one thread does the loading.
		if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {
			synchronized (syncRoot) {
				if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {

					// A top-to-bottom gradient from the first to the second menu color.
					normalState = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { settings.getMenuColor()[0],
							settings.getMenuColor()[1] });
					try {
						focusedState = ImageLoader.load(context, "menuitem_background_focus.9.png");
						pressedState = ImageLoader.load(context, "menuitem_background_pressed.9.png");
					}
					catch (IOException e) {
						focusedState = normalState;
						pressedState = normalState;
					}

					try {
						// A nonzero arrow resource id from settings takes priority over the
						// bundled arrow image.
						if (settings.getMenuArrowIconId() != 0) {
							arrowIcon = context.getResources().getDrawable(settings.getMenuArrowIconId());
						} else {
							arrowIcon = ImageLoader.load(context, "ic_menu_arrow.png");
						}
					}
					catch (IOException e) {
						// A failed arrow load leaves arrowIcon null, which makes the outer check
						// true again, so the next adapter constructed reloads all four drawables.
						arrowIcon = null;
					}
				}
			}
		}
	}
}
