/*
 * Loads images as BitmapDrawables, either from app assets in a density subfolder chosen from the
 * display metrics or from a URL over HttpURLConnection. The URL path runs the download in the
 * LoadBitmap AsyncTask but blocks on get() until it ends. It can also report the response's
 * Location header through a one-slot array. One static LoggingUtility is created lazily by
 * whichever load runs first, and LoadBitmap logs through it too.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public final class ImageLoader {
  /**
   * The anonymous Object subclass lets a static initializer reach its enclosing class, giving the
   * tag "ImageLoader".
   */
  private static final String TAG = LoggingUtility.getTagFromClass(new Object() {
  }.getClass().getEnclosingClass());

  public static final String LDPI_ASSETS_SUBFOLDER = "ldpi/";
  public static final String MDPI_ASSETS_SUBFOLDER = "mdpi/";
  public static final String HDPI_ASSETS_SUBFOLDER = "hdpi/";
  public static final String XHDPI_ASSETS_SUBFOLDER = "xhdpi/";
  public static final String XXHDPI_ASSETS_SUBFOLDER = "xxhdpi/";

  private final static float MDPI_THRESHOLD = 1.0f;
  private final static float HDPI_THRESHOLD = 1.5f;
  private final static float XHDPI_THRESHOLD = 2.0f;
  private final static float XXHDPI_THRESHOLD = 3.0f;

  private static LoggingUtility logger;

  private ImageLoader() {
  }

  /**
   * Returns null only for a null uri; otherwise opens the density folder plus uri from assets. A
   * missing or unreadable asset is logged and still yields a BitmapDrawable, wrapping a null
   * bitmap.
   */
  public static BitmapDrawable load(Context context, String uri) throws IOException {
    if (uri == null) {
      return null;
    }

    Resources resources = context.getResources();

    if (logger == null) {
      logger = new LoggingUtility(context, TAG);
    }

    InputStream is = null;
    Bitmap bitmap = null;

    try {
      String folder = getDpiFolder(resources);
      is = resources.getAssets().open(folder + uri);
      bitmap = BitmapFactory.decodeStream(is);
    } catch (IOException ex) {
      logger.logError(String.format("Could not load %s. Exception: %s", uri, Log.getStackTraceString(ex)));
    } finally {
      // The stream is closed whether or not decoding succeeded; a failure to close is logged, not
      // thrown.
      if (is != null) {
        try {
          is.close();
        } catch (Exception ex) {
          logger.logError(String.format("Could not close stream. Exception: %s", Log.getStackTraceString(ex)));
        }
      }
    }

    return new BitmapDrawable(resources, bitmap);
  }

  public static BitmapDrawable load(Context context, URL imageUrl) {
    return load(context, imageUrl, null);
  }

  /**
   * redirectedLocation may be null or empty; when it has a slot, index 0 receives the Location
   * header, or null if there is none. Returns null when the connection cannot be opened, the wait
   * is interrupted, the task fails, or no bitmap decodes.
   */
  public static BitmapDrawable load(Context context, URL imageUrl, String[] redirectedLocation) {
    if (imageUrl == null) {
      return null;
    }

    Resources resources = context.getResources();

    if (logger == null) {
      logger = new LoggingUtility(context, TAG);
    }

    Bitmap bitmap;

    try {
      HttpURLConnection imageUrlConnection = (HttpURLConnection) imageUrl.openConnection();
      imageUrlConnection.setDoInput(true);

      try {
        // get() blocks the calling thread until doInBackground finishes, so this call behaves
        // synchronously despite the AsyncTask.
        bitmap = new LoadBitmap().execute(imageUrlConnection).get();

        if (redirectedLocation != null && redirectedLocation.length > 0) {
          redirectedLocation[0] = imageUrlConnection.getHeaderField("Location");
        }
      } catch (InterruptedException ex) {
        logger.logError(String.format("Could not load bitmap. Exception: %s", Log.getStackTraceString(ex)));
        return null;
      } catch (ExecutionException ex) {
        logger.logError(String.format("Could not load bitmap. Exception: %s", Log.getStackTraceString(ex)));
        return null;
      }
    } catch (IOException ex) {
      logger.logInfo("IOException occurred. returning null");
      bitmap = null;
    }

    return (bitmap == null) ? null : new BitmapDrawable(resources, bitmap);
  }

  /**
   * Picks the highest bucket whose threshold the density reaches: 2.625 is at least 2.0 but below
   * 3.0, so "xhdpi/"; 0.75 is below 1.0, so "ldpi/".
   */
  public static String getDpiFolder(Resources resources) {
    String assetFolder;
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float dpi = metrics.density;

    if (dpi >= XXHDPI_THRESHOLD) {
      assetFolder = XXHDPI_ASSETS_SUBFOLDER;
    } else if (dpi >= XHDPI_THRESHOLD) {
      assetFolder = XHDPI_ASSETS_SUBFOLDER;
    } else if (dpi >= HDPI_THRESHOLD) {
      assetFolder = HDPI_ASSETS_SUBFOLDER;
    } else if (dpi >= MDPI_THRESHOLD) {
      assetFolder = MDPI_ASSETS_SUBFOLDER;
    } else {
      assetFolder = LDPI_ASSETS_SUBFOLDER;
    }

    return assetFolder;
  }

  public static class LoadBitmap extends AsyncTask<HttpURLConnection, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(HttpURLConnection... params) {
      // Only the first connection passed is used.
      HttpURLConnection connection = params[0];
      InputStream inputStream;
      Bitmap image = null;

      try {
        connection.connect();
        inputStream = connection.getInputStream();
        image = BitmapFactory.decodeStream(inputStream);
      } catch (IOException ex) {
        logger.logError(String.format("Could not load bitmap. Exception: %s", Log.getStackTraceString(ex)));
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }

      return image;
    }
  }
}
