/*
 * Builds FeedbackMetadata objects that combine a feedback section, a T3 section and a device
 * section. Most values are read by key through the given WidgetHelper's getVariableOrConstant. The
 * three shorter overloads pass null for the arguments they omit to the four-argument version,
 * which does all the work. Nothing is kept between calls.
 */
package com.tornetia.smartcare.android.widgets.misc;

import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.Device;
import com.tornetia.smartcare.android.t3.models.Item;
import com.tornetia.smartcare.android.t3.models.T3;
import com.tornetia.smartcare.android.widgets.models.Feedback;
import com.tornetia.smartcare.android.widgets.models.FeedbackMetadata;

import java.util.ArrayList;
import java.util.UUID;

public final class FeedbackHelper
{
	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private FeedbackHelper()
	{
	}

	public static FeedbackMetadata create(WidgetHelper helper)
	{
		return create(helper, null, null, null);
	}

	public static FeedbackMetadata create(WidgetHelper helper, ArrayList<Item> answers)
	{
		return create(helper, answers, null, null);
	}

	public static FeedbackMetadata create(WidgetHelper helper, String metadataSource, String feedbackType)
	{
		return create(helper, null, metadataSource, feedbackType);
	}

	public static FeedbackMetadata create(WidgetHelper helper, ArrayList<Item> answers, String metadataSource,
	        String feedbackType)
	{
		FeedbackMetadata metadata = new FeedbackMetadata();

		metadata.Feedback = new Feedback();

		// Both explicit values must be non-null to be used; if either is null both are read from
		// the helper, so create(helper, "x", null) ignores "x".
		if ((metadataSource != null) && (feedbackType != null))
		{
			metadata.Feedback.MetadataSource = metadataSource;
			metadata.Feedback.FeedbackType = feedbackType;
		}
		else
		{
			metadata.Feedback.MetadataSource = helper.getVariableOrConstant("metadataSource");
			metadata.Feedback.FeedbackType = helper.getVariableOrConstant("feedbackType");
		}

		// A null list leaves Items unset, while an empty list gives a zero-length array; the array
		// is sized to the list, so toArray fills it in place.
		if (answers != null)
		{
			metadata.Feedback.Items = new Item[answers.size()];
			answers.toArray(metadata.Feedback.Items);
		}

		metadata.T3 = new T3();
		// Each T3 field comes from the helper key named beside it; values the helper lacks are
		// stored as returned.
		metadata.T3.ApplicationID = helper.getVariableOrConstant("s_applicationId");
		metadata.T3.CustomerID = helper.getVariableOrConstant("s_customerId");

		// fall back to a random session id when none or an invalid one is set
		UUID sessionId = null;
		String sessionIdText = helper.getVariableOrConstant("s_sessionId");
		if (sessionIdText != null)
		{
			try
			{
				sessionId = UUID.fromString(sessionIdText);
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		// A parsed id is kept; otherwise each call makes a fresh random UUID, so two calls without
		// a valid id get different session ids.
		metadata.T3.SessionID = sessionId;
		if (metadata.T3.SessionID == null)
		{
			metadata.T3.SessionID = UUID.randomUUID();
		}

		metadata.T3.UserName = helper.getVariableOrConstant("s_userName");
		metadata.T3.AccountID = helper.getVariableOrConstant("s_userId");
		metadata.T3.Action = helper.getVariableOrConstant("s_actionName");
		metadata.T3.Phrase = helper.getVariableOrConstant("s_searchPhrase");

		metadata.Device = new Device();
		// Device fields are copied one by one from their s_ keys with no checks or conversion.
		metadata.Device.DeviceInfo = helper.getVariableOrConstant("s_device");
		metadata.Device.OS = helper.getVariableOrConstant("s_OS");
		metadata.Device.Meid = helper.getVariableOrConstant("s_meid");
		metadata.Device.Mdn = helper.getVariableOrConstant("s_mdn");
		metadata.Device.TowerCellID = helper.getVariableOrConstant("s_towerCellId");
		metadata.Device.AccessPointMac = helper.getVariableOrConstant("s_accessPointMac");
		metadata.Device.AccessPointSsid = helper.getVariableOrConstant("s_accessPointSsid");
		return metadata;
	}
}
