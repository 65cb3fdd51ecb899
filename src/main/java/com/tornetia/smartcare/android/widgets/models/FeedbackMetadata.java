package com.tornetia.smartcare.android.widgets.models;

import com.tornetia.smartcare.android.t3.models.Device;
import com.tornetia.smartcare.android.t3.models.T3;

import java.io.Serializable;

/**
 * JSON parseable representation of the feedback metadata model data.
 */
public class FeedbackMetadata implements Serializable {
	
	/**
	 * Changing this value makes FeedbackMetadata instances serialized earlier fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = -3937421816495791238L;

	/**
	 * Application generated information.
	 */
	public T3 T3;

	/**
	 * Device specific information.
	 */
	public Device Device;

	/**
	 * Depending on the survey, array of questions and answers.
	 */
	public Feedback Feedback;
}
