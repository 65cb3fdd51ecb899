/*
 * Builds a navigation drawer around an activity's content view in code and fills it with menu rows
 * from a list of service items. drawDrawer fixes the drawer and list ids and the id generator.
 * Once that view is in the activity's window, declareLayouts finds both views by id, and only then
 * do setItemsInDrawer and the toggle, close and open-state methods work. The adapter draws one row
 * per item plus a final Logout row, and a footer offers Legal/Privacy and About. Row taps go back
 * through MenuClicks, while Logout clears the cache and finishes the activity.
 */
package com.tornetia.smartcare.android.drawerwidgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornetia.smartcare.android.t3.SmartCareAppBase;
import com.tornetia.smartcare.android.t3.helpers.CacheHelper;
import com.tornetia.smartcare.android.t3.helpers.Utilities;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.ServiceItem;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DrawerMenuHelper {

	private Activity activity;
	private IntentData settings;
	private View mainDrawerLayout;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private NavDrawerListAdapter adapter;
	private MenuClicks menuClicks;
	/**
	 * mDrawerId names the ListView and mDrawerLayoutId the DrawerLayout; drawDrawer sets both and
	 * declareLayouts reads them back to find those views again in the window.
	 */
	private int mDrawerId,mDrawerLayoutId;
	private ImageView menuButton; 
	/**
	 * Set by either drawDrawer overload; each NavDrawerListAdapter takes three more ids from it
	 * when built, so setItemsInDrawer has to come after drawDrawer.
	 */
	private IdGenerator generator;
	private SmartCareAppBase app;
	/**
	 * Rows last built by setItemsInDrawer, null until then; its size is also the position of the
	 * Logout row.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;
	
	/**
	 * Ids it hands out should not clash with other views in the window, since declareLayouts finds
	 * the drawer and list by id from the window's root.
	 */
	public interface IdGenerator {
	    int nextId();
	}
	
	/**
	 * menuClick(ServiceItem) serves the Legal/Privacy footer link; menuClick(int) gets the tapped
	 * row's position, which indexes navDrawerItems and not the list passed in, because
	 * Legal/Privacy items get no row.
	 */
	public interface MenuClicks  {
		void menuClick(ServiceItem serviceItem);
		void menuClick(int position);
	}
	
	public DrawerMenuHelper(Activity context, SmartCareAppBase app, IntentData settings, ImageView menuButton, MenuClicks menuClicks) {
		this.app = app;
		this.settings = settings;
		this.menuButton = menuButton;
		this.activity = context;
		this.menuClicks = menuClicks;
	}
	
	public ArrayList<NavDrawerItem> getNavDrawerItems() {
		return navDrawerItems;
	}
	
	/**
	 * Picks each row's icon by title, from the active-icon map when the title equals the app's
	 * active cell name (case ignored) and from the normal map otherwise. The else belongs to the
	 * inner if, so an item titled Legal/Privacy gets no row at all. Each kept title needs an entry
	 * in the chosen map, as the Integer is unboxed to int.
	 */
	public ArrayList<NavDrawerItem> getItemsInDrawer(ArrayList<ServiceItem> items) {
		ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
		HashMap<String,Integer> slideoutIcons = settings.getSlideOutMenuIcons(false);
		HashMap<String,Integer> slideoutIconsActive = settings.getSlideOutMenuIcons(true);
		for(int i = 0; i<items.size(); i++) {
			String title = items.get(i).Text;
			if(!title.equalsIgnoreCase("Legal/Privacy")) 
			if(items.get(i).Text.equalsIgnoreCase(app.getActiveCellName())) {
				
				navDrawerItems.add(new NavDrawerItem(items.get(i), slideoutIconsActive.get(title)));
			} else {
				navDrawerItems.add(new NavDrawerItem(items.get(i), slideoutIcons.get(title)));
			}
		}
		return navDrawerItems;
	}
	
	/**
	 * Nests contentView in a full-size FrameLayout as the first child and a start-edge ListView as
	 * the second. The list id is drawn first, then the layout id. The returned view is not kept
	 * here; declareLayouts finds it again by id.
	 */
	public View drawDrawer(View contentView, IdGenerator generator) {
		mDrawerId = generator.nextId();
		mDrawerLayoutId = generator.nextId();
		this.generator = generator;
		
		// DrawerLayout treats its first child as the main content and the child with start gravity
		// as the drawer, so the add order and lp.gravity below matter.
		DrawerLayout mainDrawerLayout = new DrawerLayout(activity);
		mainDrawerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mainDrawerLayout.setId(mDrawerLayoutId);
		mainDrawerLayout.setBackgroundColor(settings.getPrimaryTextColor());
		
		FrameLayout body = new FrameLayout(activity);
		body.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		body.addView(contentView);
		mainDrawerLayout.addView(body);
		
		ListView drawerList = new ListView(activity);
		DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.START;
		drawerList.setLayoutParams(lp);
		drawerList.setDividerHeight(0);
		drawerList.setBackgroundColor(settings.getPrimaryTextColor());
		drawerList.setId(mDrawerId);
		mainDrawerLayout.addView(drawerList);
		
		return mainDrawerLayout;
	}
	
	/**
	 * Same layout as above with ids supplied by the caller. The row ids that NavDrawerListAdapter
	 * draws follow the larger of the two.
	 */
	public View drawDrawer(View contentView, final int drawerLayoutId, final int drawerId) {
		mDrawerId = drawerId;
		mDrawerLayoutId = drawerLayoutId;
		this.generator = new IdGenerator() {
			// Example: layout id 5 and list id 7 start the counter at 7, so the adapter gets 8, 9
			// and 10 for its row layout, text and icon.
			private int lastId = Math.max(drawerLayoutId, drawerId);
			public int nextId() {
				return ++lastId;
			}
		};
		
		DrawerLayout mainDrawerLayout = new DrawerLayout(activity);
		mainDrawerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mainDrawerLayout.setId(drawerLayoutId);
		mainDrawerLayout.setBackgroundColor(settings.getPrimaryTextColor());
		
		FrameLayout body = new FrameLayout(activity);
		body.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		body.addView(contentView);
		mainDrawerLayout.addView(body);
		
		ListView drawerList = new ListView(activity);
		DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.START;
		drawerList.setLayoutParams(lp);
		drawerList.setDividerHeight(0);
		drawerList.setBackgroundColor(settings.getPrimaryTextColor());
		drawerList.setId(drawerId);
		mainDrawerLayout.addView(drawerList);
		
		return mainDrawerLayout;
	}
	
	/**
	 * Needs declareLayouts to have run first, since mDrawerLayout is only assigned there.
	 */
	public void closeDrawer() {
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}
	
	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(Gravity.START);
	}
	
	/**
	 * Builds the list footer with two tappable lines: Legal/Privacy forwards the matching service
	 * item through legal, and About shows the info dialog. items is captured so the Legal link can
	 * reach the item that getItemsInDrawer left out of the rows.
	 */
	private View getFooter(final ArrayList<ServiceItem> items) {
	       LinearLayout footer = new LinearLayout(activity);
	       footer.setOrientation(LinearLayout.VERTICAL);
	       footer.setBackgroundColor(settings.getPrimaryTextColor());
	       footer.setPadding(10, 10, 10, 10);
	       
	       ListView.LayoutParams lp = new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, ListView.LayoutParams.WRAP_CONTENT);
	       footer.setLayoutParams(lp);
	       
	       // Making the footer clickable lets it take its own taps, so the list's item click
	       // listener does not receive the footer's position as if it were a menu row.
	       footer.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v)
	           {
	           }
	       });

	   
	       // Set the text view
	       final TextView legal = new TextView(activity);
	       legal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	       legal.setTextColor(settings.getBackgroundTextColor());
	       legal.setEllipsize(android.text.TextUtils.TruncateAt.END);
	       legal.setMaxLines(1);
	       legal.setHorizontallyScrolling(true);
	       legal.setPadding(0, 0, 0, 3);
	       legal.setGravity(Gravity.CENTER_VERTICAL);
	       LinearLayout.LayoutParams legalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
           legalParams.setMargins(20, 50, 0, 0);
           legal.setLayoutParams(legalParams);
	       legal.setText("Legal/Privacy");

	       legal.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v)
	           {
	        	   legal(items);
	           }
	       });
	       
	       footer.addView(legal);
	   
	       final TextView about = new TextView(activity);
	       about.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	       about.setTextColor(settings.getBackgroundTextColor());
	       about.setEllipsize(android.text.TextUtils.TruncateAt.END);
	       about.setMaxLines(1);
	       about.setHorizontallyScrolling(true);
	       about.setPadding(0, 0, 0, 3);
	       about.setGravity(Gravity.CENTER_VERTICAL);
	       LinearLayout.LayoutParams aboutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	       aboutParams.setMargins(20,20,0,0);
	       about.setLayoutParams(aboutParams);
	       about.setText("About");

	       about.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v)
	           {
	        	   about();
	           }
	       });
	       footer.addView(about);
	   
	       return footer;
	   }
	
	/**
	 * Needs declareLayouts for mDrawerList and drawDrawer for the generator the new adapter draws
	 * its ids from.
	 */
	public void setItemsInDrawer(final ArrayList<ServiceItem> items){
		navDrawerItems = getItemsInDrawer(items);
		
		// Added before setAdapter, which ListView required for footer views on older platform
		// releases.
		mDrawerList.addFooterView(getFooter(items));

		if(navDrawerItems != null) {
			adapter = new NavDrawerListAdapter(activity,
	                navDrawerItems);
	        mDrawerList.setAdapter(adapter);
		}
		
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the row after the menu items is "Logout"
				if (position == navDrawerItems.size()) {
					// The cache is cleared and the logout is reported to the caller through the
					// RESULT_FIRST_USER result code. overridePendingTransition(0, 0) right after
					// finish drops the closing animation.
					CacheHelper.clearCache(app);
					activity.setResult(Activity.RESULT_FIRST_USER);
					activity.finish();
					activity.overridePendingTransition(0, 0);
				} else {
					// Example: with three rows, positions 0 to 2 come here, 3 is Logout, and the
					// footer follows at 4.
					menuClicks.menuClick(position);
				}
			}
		});
	}
	
	/**
	 * Searches from the window's root view, so the view from drawDrawer must already be part of
	 * the activity's window; otherwise both lookups give null and the listener call below fails.
	 */
	public void declareLayouts() {
		mainDrawerLayout = activity.getWindow().getDecorView().getRootView();
		mDrawerLayout = (DrawerLayout) mainDrawerLayout.findViewById(mDrawerLayoutId);
		mDrawerList = (ListView) mainDrawerLayout.findViewById(mDrawerId);
		
		// Invoke listener to listen for drawer opened to show changed menu icon
		mDrawerLayout.setDrawerListener(new t3DrawerListener());
	}
	
	/**
	 * Called on every drawer state change, so the button shows the close icon while the drawer
	 * counts as open and the open icon otherwise; focus moves to the list only in the open case.
	 */
	protected void toggleDrawerIcon() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			// slideout is opened so show correct toggle icon
			mDrawerList.requestFocus();
			menuButton.setImageResource(settings.getSlideoutMenuCloseIcon());
		} else {
			menuButton.setImageResource(settings.getSlideoutMenuOpenIcon());
		}
	}
	
	protected void toggleDrawer() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	
	/**
	 * Reports one more row than there are items, and the last position draws Logout. Every row
	 * reuses the same three ids, which works because lookups are done within the row view.
	 */
	class NavDrawerListAdapter extends ArrayAdapter<DrawerMenuHelper.NavDrawerItem> {
	     
		private Context context;
		private ArrayList<NavDrawerItem> navDrawerItems;
		private final int LAYOUT_ID;
		private final int TEXT1_ID;
		private final int ARROW_ID;
		ImageView imgIcon;
	    ViewHolderItem viewHolder;
	    TextView txtTitle;
	          
	    class ViewHolderItem {
	        TextView textViewName;
	        ImageView imageViewIcon;
	    }
	    
		public NavDrawerListAdapter(Context context, 
				ArrayList<NavDrawerItem> navDrawerItems) {
			// The layout resource given to the superclass is not inflated by this class, since
			// getView builds each row itself.
			super(context, android.R.layout.activity_list_item, navDrawerItems);
			this.context = context;
			this.navDrawerItems = navDrawerItems;
			LAYOUT_ID = generator.nextId();
			TEXT1_ID = generator.nextId();
			ARROW_ID = generator.nextId();
		}
	 
		// one extra row for "Logout"
		@Override
		public int getCount() {
			return navDrawerItems.size()+1;
		}
	 
		@Override
		public NavDrawerItem getItem(int position) {
			return navDrawerItems.get(position);
		}
	 
		@Override
		public long getItemId(int position) {
			return position;
		}
	 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	                // reuse views
	                View rowView = convertView;
	                // A recycled row already holds the icon and text views, so only a missing row
	                // is built; the lookups below serve both cases.
	                if (rowView == null) {

	                	LinearLayout rowLayout = new LinearLayout(getContext());
	     	           
	     	           rowLayout.setBackgroundColor(settings.getPrimaryTextColor());
	     	           rowLayout.setId(LAYOUT_ID);
	     	           rowLayout.setOrientation(LinearLayout.HORIZONTAL);
	     	           rowLayout.setPadding(10, 10, 10, 10);
	     	           
	     	           
	     	           AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
	     	           rowLayout.setLayoutParams(lp);
	     	           
	     	           ImageView imageview = new ImageView(getContext());
	     	           imageview.setId(ARROW_ID);
	     	           LinearLayout.LayoutParams imageparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	     	           imageparams.setMargins(10,0,10,15);
	     	           imageview.setLayoutParams(imageparams);
	     	           
	                   rowLayout.addView(imageview);
	     	           
	     	           // Set the text view
	     	           TextView textview = new TextView(getContext());
	     	           textview.setId(TEXT1_ID);
	     	           textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	     	           textview.setTextColor(settings.getBackgroundTextColor());
	     	           textview.setEllipsize(android.text.TextUtils.TruncateAt.END);
	     	           textview.setMaxLines(1);
	     	           textview.setHorizontallyScrolling(true);
	     	           textview.setPadding(0, 0, 0, 3);
	     	           textview.setGravity(Gravity.CENTER_VERTICAL);
	     	           LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	     	           layout.setMargins(20, 10, 0, 0);
	     	           textview.setLayoutParams(layout);
	     	           
	     		       textview.setLongClickable(false);
	     		       rowLayout.addView(textview);
	     		       rowView = rowLayout;
	                }
	                 
	                TextView txtTitle = (TextView) rowView.findViewById(TEXT1_ID);
	                ImageView imgIcon = (ImageView) rowView.findViewById(ARROW_ID);

	                // The extra position from getCount has no item behind it, so its title is
	                // fixed and its icon comes from the settings.
	                if (position == navDrawerItems.size()) {
	                	txtTitle.setText("Logout");
	                	imgIcon.setImageResource(settings.getSlideOutMenuIcon("Logout", false));
	                } else {
	                	
	                	// toString yields the service item's Text.
	                	txtTitle.setText(navDrawerItems.get(position).toString());
	                	imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
	                }
	         return rowView;
		}
	}
	
	/**
	 * Pairs a service item with its drawer icon resource; the adapter here reads only the title
	 * via toString and the icon, while count and its flag default to "0" and false.
	 */
	public class NavDrawerItem {
	     
	    private ServiceItem serviceItem;
	    private int icon;
	    private String count = "0";
	    // boolean to set visiblity of the counter
	    private boolean isCounterVisible = false;
	     
	    public NavDrawerItem(){}
	 
	    public NavDrawerItem(ServiceItem serviceItem, int icon){
	        this.serviceItem = serviceItem;
	        this.icon = icon;
	    }
	 
	    public NavDrawerItem(ServiceItem serviceItem, int icon, boolean isCounterVisible, String count){
	        this.serviceItem = serviceItem;
	        this.icon = icon;
	        this.isCounterVisible = isCounterVisible;
	        this.count = count;
	    }
	 
	    public String toString() {
	    	return this.serviceItem.Text; 
	    }
	    
	    public ServiceItem getServiceItem(){
	        return this.serviceItem;
	    }
	     
	    public int getIcon(){
	        return this.icon;
	    }
	     
	    public String getCount(){
	        return this.count;
	    }
	     
	    public boolean getCounterVisibility(){
	        return this.isCounterVisible;
	    }
	     
	    public void setServiceItem(ServiceItem serviceItem){
	        this.serviceItem = serviceItem;
	    }
	     
	    public void setIcon(int icon){
	        this.icon = icon;
	    }
	    
	    public void setCount(String count){
	        this.count = count;
	    }
	    
	    public void setCounterVisibility(boolean isCounterVisible){
	        this.isCounterVisible = isCounterVisible;
	    }
	}
	
	/**
	 * Only state changes are acted on, each refreshing the menu button icon through
	 * toggleDrawerIcon.
	 */
	private class t3DrawerListener implements DrawerLayout.DrawerListener {
		
		@Override
		public void onDrawerClosed(View drawerView) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			// Change icon depending on what happened with Drawer
			DrawerMenuHelper.this.toggleDrawerIcon();
		}
	}
	
	/**
	 * Shows an OK-only dialog titled with the app's label and icon, with a body built from the
	 * package version name, environment, service host and device token.
	 */
	private void about() {
		PackageInfo packageInfo = null;
		
		// Each value below starts as "unknown" and keeps it if the package lookup or URL parse
		// fails.
		String versionName = "unknown";
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// A missing settings context leaves the environment as "unknown", which counts as
		// non-production below.
		String environment = (settings.getContext() != null) ? settings.getContext().getEnvironment() : "unknown";
		String t3Host = "unknown";
		try {
			URI t3uri = new URI(settings.getUrl());
			t3Host = t3uri.getHost();
		} catch (URISyntaxException e) {
		}
		
		// Any four-digit current year other than the literal base year becomes the base year, a
		// dash and the current year's last two digits.
		String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
		if (year.length() == 4 && !year.equals("2011")) {
			year = "2011-"+year.substring(2);
		}
		
		String aboutBody = "";
		// Any environment except production (case ignored) also lists environment, host and device
		// token, with N/A when there is no token.
		if (!environment.equalsIgnoreCase("production")) {
			aboutBody = String.format("Powered by SmartCare Mobile (tm)\n\nVersion: %s\nEnvironment: %s\nT3 Host: %s\nDevice Token:\n%s\n\nCopyright (c) %s\nExample Software Ltd.", 
				versionName,
				environment,
				t3Host,
				settings.getDeviceToken() != null ? settings.getDeviceToken() : "N/A", 
				year);
		} else {
			aboutBody = String.format("Powered by SmartCare Mobile (tm)\n\nVersion: %s\n\nCopyright (c) %s\nExample Software Ltd.",
				versionName,
				year);
		}
		
		PackageManager packageManager = activity.getPackageManager();
		AlertDialog.Builder builder = Utilities.getDialogBuilder(activity);
		builder.setIcon(packageManager.getApplicationIcon(activity.getApplicationInfo()));
		builder.setTitle(packageManager.getApplicationLabel(activity.getApplicationInfo()));
		builder.setMessage(aboutBody);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Sends each item titled Legal/Privacy (case ignored) to menuClick(ServiceItem): none matching
	 * means the tap does nothing, and duplicates fire once each.
	 */
	private void legal(ArrayList<ServiceItem> items) {
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).Text.equalsIgnoreCase("Legal/Privacy")) {
				 menuClicks.menuClick(items.get(i));
			}
		}
		
	}
}
