package com.tornetia.smartcare.android.widgets.models;

import com.tornetia.smartcare.android.t3.models.Item;

import java.io.Serializable;

/**
 * JSON parseable representation of the feedback model data.
 */
public class Feedback implements Serializable {
	
	/**
	 * Changing this value makes Feedback instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -3887847639665142369L;

	/**
	 * Type of feedback
	 */
	public String FeedbackType;
	
	/**
	 * Name of the metadata source
	 */
	public String MetadataSource;
	
	/**
	 * Array of {@link Item} instances containing feedback question prompts and answers.
	 */
	public Item[] Items;
}
