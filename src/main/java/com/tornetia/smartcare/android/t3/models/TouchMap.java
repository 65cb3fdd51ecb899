package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

/**
 * This POJO is to serialize web service call return values
 */
public class TouchMap implements Serializable {

	private static final long serialVersionUID = -757516518953452268L;

	/**
	 * These names match the keys of the default JSON touch map held in IntentData.
	 */
	public ServiceItem[] ServiceItems; //A list of service items.
	public Action[]      Actions;	   //A list of actions
}
