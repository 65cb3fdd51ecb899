/*
 * One key/value pair; SearchResult and ServiceItem hold arrays of these.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class QueryResult implements Serializable
{
	private static final long serialVersionUID = -5305871977247441652L;

	public String Key;
	public String Value;
}
