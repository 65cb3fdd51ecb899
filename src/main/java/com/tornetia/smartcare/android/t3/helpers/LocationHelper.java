/*
 * Supplies the device position as "latitude,longitude" text. startListening registers GPS and
 * network listeners for whichever providers are enabled, and each listener stores its latest fix
 * in a static field shared by all instances. getCoordinates prefers those fixes, then the last
 * known locations, then a fixed fallback pair. stopListening removes both listeners.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationHelper {
  /**
   * When true, getCoordinates falls back to the chicago pair instead of the ny pair.
   */
  private static boolean isChicago = false;
  /**
   * Static, so fixes are shared across instances and are kept after stopListening.
   */
  private static Location gpsLocation;
  private static Location networkLocation;

  private LocationManager locationManager;
  private final LocationListener gpsLocationListener = new LocationListener() {

    @Override
    public void onLocationChanged(Location newLocation) {
      gpsLocation = newLocation;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

  };
  private final LocationListener networkLocationListener = new LocationListener() {

    @Override
    public void onLocationChanged(Location newLocation) {
      networkLocation = newLocation;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

  };

  public LocationHelper(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }

    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public void startListening() {
    // A provider that is disabled at this moment is skipped and not registered later.
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      // Updates arrive no more often than every 60000 ms and not for moves under 100 m.
      locationManager
          .requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, gpsLocationListener);
    }
    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100,
          networkLocationListener);
    }
  }

  public String getCoordinates() {
    String coordinates = null;
    Location lastGPSKnownLocation;
    Location lastNetworkKnownLocation;
    double[] ny = new double[]{40.753125, -73.506656};
    double[] chicago = new double[]{40.85003, -87.65005};
    double[] testCoordinates = ny;

    if (isChicago) {
      testCoordinates = chicago;
    }

    // Order: live GPS fix, live network fix, last known GPS, last known network, then the fixed
    // pair. Any exception, such as a SecurityException from getLastKnownLocation, yields null
    // rather than the fallback.
    try {
      if (gpsLocation != null) {
        coordinates = convertToCoordinates(gpsLocation);
      } else if (networkLocation != null) {
        coordinates = convertToCoordinates(networkLocation);
      } else {
        lastGPSKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (lastGPSKnownLocation != null) {
          coordinates = convertToCoordinates(lastGPSKnownLocation);
        } else {
          lastNetworkKnownLocation = locationManager
              .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

          // Example: with no fixes at all and isChicago false, the result is
          // "40.753125,-73.506656".
          coordinates = (lastNetworkKnownLocation != null)
              ? convertToCoordinates(lastNetworkKnownLocation)
              : testCoordinates[0] + "," + testCoordinates[1];
        }
      }
    } catch (Exception e) {
      coordinates = null;
    }

    return coordinates;
  }

  /**
   * True only for fixes delivered to the listeners, not for last known locations.
   */
  public boolean hasCurrentCoordinates() {
    return gpsLocation != null || networkLocation != null;
  }

  public void stopListening() {
    locationManager.removeUpdates(gpsLocationListener);
    locationManager.removeUpdates(networkLocationListener);
  }

  private static String convertToCoordinates(Location location) {
    // Uses Java's default double-to-text conversion, with no rounding.
    return location == null ? null : location.getLatitude() + "," + location.getLongitude();
  }

}
