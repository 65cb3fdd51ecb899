/*
 * Supplies notification lists from two sources: a copy serialized into shared preferences for
 * offline use, or a fresh download through NotificationParser that is held in a static cache
 * shared by all callers. getNotifications builds the feed URL from the stored settings and the
 * auth context, and only a non-empty result replaces the cache. Two filters split any list into
 * personal entries, which have an account ID, and global entries, which do not.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.Notification;

import java.util.ArrayList;

public class NotificationRetriever
{
	/**
	 * Guards only the assignment and read of the cache reference; the download runs outside the
	 * lock, so two callers can fetch at the same time.
	 */
	private static final Object syncRoot = new Object();
	private static ArrayList<Notification> cachedNotifications;

	private NotificationRetriever()
	{

	}

	public static ArrayList<Notification> getOfflineNotifications(Context context)
	{
		ArrayList<Notification> notifications;
		final SharedPreferences preferences = context.getSharedPreferences(ResourceStrings.NOTIFICATION_FILENAME, Context.MODE_PRIVATE);

		try
		{
			// Any exception while reading or deserializing the stored string yields an empty list.
			notifications = (ArrayList<Notification>)ObjectSerializer.deserialize(preferences.getString(ResourceStrings.NOTIFICATION_DATA, ""));
		}
		catch (Exception ex)
		{
			notifications = new ArrayList<Notification>();
		}

		return notifications;
	}

	public static ArrayList<Notification> getNotifications(Activity context, boolean forceRefresh)
	{
		ArrayList<Notification> notifications;

		if (context == null)
		{
			throw new IllegalArgumentException("context is null");
		}

		// The null check reads the cache outside the lock; only the later assignment and read are
		// synchronized.
		if (forceRefresh || cachedNotifications == null)
		{
			final IntentData settings = SettingsHelper.get(context);
			final AuthContext authContext = settings.getContext();
			final String accountId = authContext.getUserId();
			final String deviceToken = settings.getDeviceToken();

			if (accountId == null || accountId.trim().length() == 0 || deviceToken == null || deviceToken.trim().length() == 0)
			{
				// Returns null, not an empty list, when the account ID or the device token is
				// missing or blank, so callers can tell this apart from an empty feed.
				notifications = null;
			}
			else
			{
				// Strips trailing slashes, so "base//" becomes "base" before "/feed.atom" is
				// appended, which prevents a double slash.
				final String notificationUrl = settings.getNotificationUrl().replaceAll("/+$", "");
				final String url = String.format("%s/feed.atom?account=%s&deviceId=%s&application=%s&customer=%s",
											notificationUrl,
											accountId,
											deviceToken,
											authContext.getApplicationId(),
											authContext.getCustomerId());

				Log.d("Notification Feed", url);

				final NotificationParser parser = new NotificationParser(context, url);

				notifications = parser.parse();

				// An empty result, which is also what a failed fetch returns, is passed back but
				// leaves the previous cache in place for later non-forced calls.
				if (notifications.size() != 0)
				{
					synchronized (syncRoot)
					{
						cachedNotifications = notifications;
					}
				}
			}
		}
		else
		{
			synchronized (syncRoot)
			{
				notifications = cachedNotifications;
			}
		}

		return notifications;
	}

	public static ArrayList<Notification> getPersonalNotifications(ArrayList<Notification> notifications)
	{
		ArrayList<Notification> personalNotifications;

		// A null input passes through as null in both filters.
		if (notifications == null)
		{
			personalNotifications = null;
		}
		else
		{
			personalNotifications = new ArrayList<Notification>();

			for (Notification n: notifications)
			{
				// A blank or whitespace-only account ID counts as global, so each entry lands in
				// exactly one of the two filters.
				if (n.AccountID != null && n.AccountID.trim().length() > 0)
				{
					personalNotifications.add(n);
				}
			}
		}

		return personalNotifications;
	}

	public static ArrayList<Notification> getGlobalNotifications(ArrayList<Notification> notifications)
	{
		ArrayList<Notification> globalNotifications;

		if (notifications == null)
		{
			globalNotifications = null;
		}
		else
		{
			globalNotifications = new ArrayList<Notification>();

			for (Notification n: notifications)
			{
				if (n.AccountID == null || n.AccountID.trim().length() == 0)
				{
					globalNotifications.add(n);
				}
			}
		}

		return globalNotifications;
	}
}
