package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * All fields are public and start as null or zero; nothing here checks them.
 */
public class Notification implements Serializable
{
	private static final long serialVersionUID = -96499430955923870L;

	public int    ID;           // Internal notification identifier
	public UUID   Reference;    // Identifies the entity with which this notification is associated
	public Date   Time;
	public String Title;
	public String Description;
	public String Url;
	public String AccountID;
}
