/*
 * Builds an EventMetadata object that bundles an Event (feature, event id and name/value items), a
 * T3 block and a Device block. Every overload passes through to the five-argument create, filling
 * in the default feature name. The url/searchGuid overload first packs those two values into
 * items. T3 and Device fields are read from the WidgetHelper by fixed variable names, and a Client
 * Version item is always appended.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tornetia.smartcare.android.t3.models.Device;
import com.tornetia.smartcare.android.t3.models.Event;
import com.tornetia.smartcare.android.t3.models.EventMetadata;
import com.tornetia.smartcare.android.t3.models.Item;
import com.tornetia.smartcare.android.t3.models.T3;

import java.util.ArrayList;
import java.util.UUID;

public class EventHelper {

  /**
   * Feature used by every overload that takes no explicit feature.
   */
  private static final String FEATURE_NAME = "com.tornetia.smartcare.platform.t3.services";
  /**
   * EVENT_T3_URL and EVENT_SEARCH_GUID name the items the url/searchGuid overload adds; the others
   * are event ids for callers.
   */
  public static final String EVENT_ACCEPT_TERMS = "Terms";
  public static final String EVENT_SEARCH_GUID = "Search Guid";
  public static final String EVENT_LAUNCH_ACTION = "Action";
  public static final String EVENT_LOGIN = "Login";
  public static final String EVENT_T3_URL = "T3 URL";

  private EventHelper() {
  }

  public static EventMetadata create(Context context, WidgetHelper widgetHelper, String eventID) {
    return create(context, widgetHelper, eventID, FEATURE_NAME);
  }

  public static EventMetadata create(Context context, WidgetHelper widgetHelper, String eventID, String feature) {
    // The cast selects the ArrayList overload, since a bare null would match both the ArrayList
    // and the UUID five-argument forms.
    return create(context, widgetHelper, eventID, feature, (ArrayList<Item>) null);
  }

  public static EventMetadata create(Context context, WidgetHelper widgetHelper, String eventID, String url, UUID searchGuid) {
    ArrayList<Item> items = null;

    if (url != null && url.trim().length() > 0) {
      items = new ArrayList<Item>();

      items.add(new Item(EVENT_T3_URL, url.trim()));
    }

    if (searchGuid != null) {
      if (items == null) {
        items = new ArrayList<Item>();
      }

      items.add(new Item(EVENT_SEARCH_GUID, searchGuid.toString()));
    }

    return create(context, widgetHelper, eventID, FEATURE_NAME, items);
  }

  public static EventMetadata create(Context context, WidgetHelper widgetHelper, String eventID, ArrayList<Item> items) {
    return create(context, widgetHelper, eventID, FEATURE_NAME, items);
  }

  /**
   * Throws IllegalArgumentException for a null context or a null or empty eventID or feature;
   * widgetHelper must be non-null because it is dereferenced below.
   */
  public static EventMetadata create(Context context, WidgetHelper widgetHelper, String eventID, String feature, ArrayList<Item> items) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }

    if (eventID == null || eventID.length() == 0) {
      throw new IllegalArgumentException("eventID is null or empty");
    }

    if (feature == null || feature.length() == 0) {
      throw new IllegalArgumentException("feature is null or empty");
    }

    EventMetadata eventMetadata = new EventMetadata();

    // Generate Event
    eventMetadata.Event = new Event();
    eventMetadata.Event.Feature = feature;
    eventMetadata.Event.EventID = eventID;
    String currentVersion;

    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      currentVersion = pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // A package that cannot be resolved reports its version as "unknown" instead of failing the
      // event.
      currentVersion = "unknown";
    }

    if (items == null) {
      items = new ArrayList<Item>();
    }

    // The caller's list is modified: a list passed in gains a Client Version entry on each call
    // that uses it.
    items.add(new Item("Client Version", currentVersion));

    // Sized to the list, so toArray fills this array in place instead of allocating a new one.
    eventMetadata.Event.Items = new Item[items.size()];
    items.toArray(eventMetadata.Event.Items);

    // Generate T3
    eventMetadata.T3 = new T3();
    eventMetadata.T3.ApplicationID = widgetHelper.getVariableOrConstant("s_applicationId");
    eventMetadata.T3.CustomerID = widgetHelper.getVariableOrConstant("s_customerId");
    // A missing s_sessionId, or one that is not UUID text, leaves SessionID null for the random id below.
    try {
      eventMetadata.T3.SessionID = UUID.fromString(widgetHelper.getVariableOrConstant("s_sessionId"));
    } catch (NullPointerException | IllegalArgumentException e) {
      eventMetadata.T3.SessionID = null;
    }

    // Each event without a valid stored session id gets its own fresh random id.
    if (eventMetadata.T3.SessionID == null) {
      eventMetadata.T3.SessionID = UUID.randomUUID();
    }

    eventMetadata.T3.UserName = widgetHelper.getVariableOrConstant("s_userName");
    eventMetadata.T3.AccountID = widgetHelper.getVariableOrConstant("s_userId");
    eventMetadata.T3.Action = widgetHelper.getVariableOrConstant("s_actionName");
    eventMetadata.T3.Phrase = widgetHelper.getVariableOrConstant("s_searchPhrase");

    // Generate Device
    eventMetadata.Device = new Device();
    eventMetadata.Device.DeviceInfo = widgetHelper.getVariableOrConstant("s_device");
    eventMetadata.Device.OS = widgetHelper.getVariableOrConstant("s_OS");
    eventMetadata.Device.Meid = widgetHelper.getVariableOrConstant("s_meid");
    eventMetadata.Device.Mdn = widgetHelper.getVariableOrConstant("s_mdn");
    eventMetadata.Device.TowerCellID = widgetHelper.getVariableOrConstant("s_towerCellId");
    eventMetadata.Device.AccessPointMac = widgetHelper.getVariableOrConstant("s_accessPointMac");
    eventMetadata.Device.AccessPointSsid = widgetHelper.getVariableOrConstant("s_accessPointSsid");

    return eventMetadata;
  }
}
