package com.tornetia.smartcare.android.widgets.models;

import java.io.Serializable;

/**
 * JSON parseable representation of the feedback type model data.
 */
public class FeedbackType implements Serializable {
	
	/**
	 * Changing this value makes FeedbackType instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 3868085528285872980L;

	/**
	 * Name of the feedback type
	 */
	public String Name;
	
	/**
	 * Heading for the feedback
	 */
	public String Heading;
	
	/**
	 * Text tip for the feedback
	 */
	public String TextTip;
	
	/**
	 * Array of {@link Question} instances containing feedback question and prompt text strings.
	 */
	public Question[] Questions;
}
