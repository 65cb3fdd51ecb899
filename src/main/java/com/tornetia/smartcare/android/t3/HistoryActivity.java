/*
 * Builds a search-history screen entirely in code, with a header holding a title and Back and
 * Clear buttons above a list, all colored from SettingsHelper settings. The list is filled from
 * one serialized string in the "t3history" preferences file, and a missing, blank or unreadable
 * value shows an empty list. Tapping a row finishes with RESULT_OK, long-pressing finishes with
 * RESULT_FIRST_USER, and Back finishes with RESULT_CANCELED; both row results carry the row's
 * question in the RESULTS extra. Clear wipes the preferences file and swaps in an empty adapter,
 * and the row background drawables are static, so every instance shares them.
 */
package com.tornetia.smartcare.android.t3;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.ImageLoader;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.models.History;
import com.tornetia.smartcare.android.t3.models.IntentData;

import java.io.IOException;
import java.util.ArrayList;

public class HistoryActivity extends ListActivity {
	/**
	 * Each ID takes the next getId() result from a generator seeded with ACTIVITY_ID_SEED, in the
	 * order the constructor assigns them. getView sets QUESTION_ID and ACTION_ID on the row text
	 * views and then finds them again with findViewById.
	 */
	private final int LINEAR_ID;
	private final int QUESTION_ID;
	private final int ACTION_ID;

	/**
	 * These drawables are shared by all instances and adapters, and loadMenuItemStates fills them
	 * once under syncRoot.
	 */
	private static Drawable normalState;
	private static Drawable focusedState;
	private static Drawable pressedState;
	private static Drawable arrowIcon;
	private static Object syncRoot = new Object();
	private ListView historyList;
	
	public static final int ACTIVITY_ID_SEED = 8000001;
	
	public HistoryActivity() {
		IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);
		LINEAR_ID = generator.getId();
		QUESTION_ID = generator.getId();
		ACTION_ID = generator.getId();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PixelConverter converter = new PixelConverter(this);
		final IntentData  settings = SettingsHelper.get(this);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setId(LINEAR_ID);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// A drawable ID of 0 means no background image is configured, so the plain background
		// color is used instead.
		if (settings.getBackgroundDrawableId() != 0)
			mainLayout.setBackgroundDrawable(getResources().getDrawable(settings.getBackgroundDrawableId()));
		else
			mainLayout.setBackgroundColor(settings.getBackgroundColor());
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		RelativeLayout headerLayout = new RelativeLayout(this);
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				converter.toUnscaled(40)));
		headerLayout.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getPrimaryColor()));

		TextView title = new TextView(this);
		title.setTextColor(settings.getPrimaryTextColor());
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		title.setText("Search History");
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.setLayoutParams(titleParams);
		headerLayout.addView(title);
		
		Button cancelButton = new Button(this, null,android.R.attr.buttonStyleSmall);
		cancelButton.setText("Back");
		cancelButton.setTextColor(settings.getTopBarButtonTextColor());
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		cancelButton.setWidth(converter.toUnscaled(65));
		// MULTIPLY tints the default small-button background with the top-bar color while keeping
		// its shape and shading.
		cancelButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), Mode.MULTIPLY));
		RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cancelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cancelParams.setMargins(3, 6, 0, 0);
		cancelButton.setLayoutParams(cancelParams);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This returns no data intent, and overridePendingTransition(0, 0) after finish()
				// suppresses the exit animation.
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, 0);
			}
		});
		headerLayout.addView(cancelButton);

		Button clearButton = new Button(this, null,android.R.attr.buttonStyleSmall);
		clearButton.setText("Clear");
		clearButton.setTextColor(settings.getTopBarButtonTextColor());
		clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		clearButton.setWidth(converter.toUnscaled(65));
		clearButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), Mode.MULTIPLY));
		RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		clearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		clearParams.setMargins(0, 6, 3, 0);
		clearButton.setLayoutParams(clearParams);
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored history is erased first, then a new empty adapter replaces the
				// current one, so the rows disappear without a reload from preferences.
				clearHistory();
				HistoryListAdapter adapter = new HistoryListAdapter(HistoryActivity.this, settings, new ArrayList<History>());
				setListAdapter(adapter);
				historyList.invalidate();
			}
		});
		headerLayout.addView(clearButton);
		
		mainLayout.addView(headerLayout);
		
		View separator = new View(this);
		separator.setBackgroundColor(settings.getSeparatorColor());
		separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
		mainLayout.addView(separator);
		
		historyList = new ListView(this);
		// ListActivity looks for a ListView with the ID android.R.id.list when setContentView
		// runs, and setListAdapter then targets this view.
		historyList.setId(android.R.id.list);
		// The rows are themselves clickable and focusable layouts, so the list must let its items
		// take focus.
		historyList.setItemsCanFocus(true);
		historyList.setVerticalFadingEdgeEnabled(false);
		historyList.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getMenuColor()));
		// Element 1 of getMenuColor() is read here, so that array needs at least two entries. The
		// divider runs horizontally from the menu color through the separator color and back, so
		// it is strongest in the middle.
		int[] colors = new int[] { settings.getMenuColor()[1], settings.getSeparatorColor(), settings.getMenuColor()[1] };
		historyList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, colors));
		historyList.setDividerHeight(1);		
		historyList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mainLayout.addView(historyList);

		View bottomSeparator = new View(this);
		bottomSeparator.setBackgroundColor(settings.getSeparatorColor());
		bottomSeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
		mainLayout.addView(bottomSeparator);
		
		setContentView(mainLayout);
		
		// This runs after setContentView because setListAdapter needs the list view to be in
		// place.
		populateHistory();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// invalidateViews() redraws every visible row so that it is laid out again for the new
		// configuration.
		historyList.invalidateViews();
	}
	
	private void populateHistory() {
		SharedPreferences prefs = getSharedPreferences("t3history", MODE_PRIVATE);
		String history = prefs.getString("com.tornetia.smartcare.android.t3.history_record", null);
		
		ArrayList<History> historyList = null;
		// A null or blank record yields an empty list, and so does any exception from
		// deserializing, so a corrupt value shows an empty screen instead of crashing.
		if (history == null || history.trim().length() == 0) {
			historyList = new ArrayList<History>();
		} else {
			try {
				historyList = (ArrayList<History>)ObjectSerializer.deserialize(history);
			} catch (Exception ex) {
				historyList = new ArrayList<History>();
			}
		}
		
		HistoryListAdapter adapter = new HistoryListAdapter(this, SettingsHelper.get(this), historyList);
		setListAdapter(adapter);			
	}
	
	private class HistoryListAdapter extends ArrayAdapter<History> {
		private final IntentData  settings;
		
		public HistoryListAdapter(Context context, IntentData  settings, ArrayList<History> list) {
			// The layout resource passed to the superclass is not inflated by getView here,
			// because getView builds its rows itself.
			super(context, android.R.layout.activity_list_item, list);
			this.settings = settings;
			
			loadMenuItemStates(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View itemView;
			ListView listView = (ListView)parent;
			
			// Child views are only built for new rows. A recycled convertView already holds the
			// two text views with their IDs, so only its text and listeners are updated.
			if (convertView == null) {
				LinearLayout linear = new LinearLayout(getContext());
				linear.setClickable(true);
				linear.setFocusable(true);
				linear.setPadding(10, 10, 10, 10);

				linear.setOrientation(LinearLayout.VERTICAL);
				
				TextView question = new TextView(getContext());
				question.setTextColor(settings.getMenuTextColor()[0]);
				question.setId(QUESTION_ID);
				question.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				question.setEllipsize(TextUtils.TruncateAt.END);
				question.setMaxLines(1);
				question.setHorizontallyScrolling(true);
				question.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
				linear.addView(question);
	
				TextView action = new TextView(getContext());
				action.setTextColor(settings.getMenuTextColor()[1]);
				action.setId(ACTION_ID);
				action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				action.setEllipsize(TextUtils.TruncateAt.END);
				action.setMaxLines(1);
				action.setHorizontallyScrolling(true);
				action.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
				linear.addView(action);
				
				itemView = linear;
			} else {
				itemView = convertView;
			}
			
			// A StateListDrawable uses the first state that matches, so the wildcard normal state
			// is added last as the fallback. Added first, it would match every state.
			StateListDrawable menuItemBackground = new StateListDrawable();
			menuItemBackground.setDither(true);
			menuItemBackground.addState(new int[] {android.R.attr.state_selected}, focusedState);
			menuItemBackground.addState(new int[] {android.R.attr.state_pressed}, pressedState);
			menuItemBackground.addState(StateSet.WILD_CARD, normalState);

			itemView.setBackgroundDrawable(menuItemBackground);
			
			final History item = (History)listView.getItemAtPosition(position);
			if (item != null) {
				TextView view = (TextView)itemView.findViewById(QUESTION_ID);
				if (view != null)
					view.setText(String.format("\"%s\"", item.getQuestion()));
				view = (TextView)itemView.findViewById(ACTION_ID);
				if (view != null)
					view.setText(item.getDescription());
			}
			
			// Listeners are set again on every call, so a recycled row returns the item at its
			// current position and not the one it first showed.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent returnedIntent = new Intent();
					returnedIntent.putExtra("com.tornetia.smartcare.android.t3.RESULTS", item.getQuestion());
					setResult(RESULT_OK, returnedIntent);        
					finish();
					overridePendingTransition(0, 0);
				}
			});
				
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Intent returnedIntent = new Intent();
					returnedIntent.putExtra("com.tornetia.smartcare.android.t3.RESULTS", item.getQuestion());
					// RESULT_FIRST_USER lets the caller tell a long press apart from a plain tap
					// on the same question.
					setResult(RESULT_FIRST_USER, returnedIntent);
					finish();
					overridePendingTransition(0, 0);
					return false;
				}
			});
			
			return itemView;
		}
		
		private void loadMenuItemStates(Context context) {
			// The outer check skips the lock once everything is loaded. The check is repeated
			// inside the lock so that only one thread builds the drawables. The gradient comes
			// from the settings of the first adapter that loads it, and later adapters reuse it
			// even if their menu colors differ.
			if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {
				synchronized (syncRoot) {
					if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {
						normalState = new GradientDrawable(Orientation.TOP_BOTTOM, settings.getMenuColor());
						try {
							focusedState = ImageLoader.load(context, "menuitem_background_focus.9.png");
							pressedState = ImageLoader.load(context, "menuitem_background_pressed.9.png");
						} catch (IOException e) {
							focusedState = normalState;
							pressedState = normalState;
						}
						
						try {
							arrowIcon = ImageLoader.load(context, "ic_menu_arrow.png");
						} catch (IOException e) {
							// A null arrowIcon keeps the outer condition true, so every later
							// adapter construction tries the load again.
							arrowIcon = null;
						}
					}
				}
			}
		}
	}
	
	private void clearHistory() {
		// clear() removes every key in the "t3history" file, not only the history record, and
		// commit() writes the change synchronously before the list is rebuilt.
		SharedPreferences prefs = getSharedPreferences("t3history", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
}
