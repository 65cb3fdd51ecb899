package com.tornetia.smartcare.android.widgets.models;

import java.io.Serializable;

/**
 * JSON parseable representation of a queue.
 */
public class Queue implements Serializable {
	
	/**
	 * Changing this value makes Queue instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 4290618096652569922L;

	/**
	 * Name of the queue
	 */
	public String Name;
	
	/**
	 * Dnis of the queue
	 */
	public String Dnis;
	
	/**
	 * Display text for the queue
	 */
	public String DisplayText1;
	
	/**
	 * Additional display text for the queue
	 */
	public String DisplayText2;
}
