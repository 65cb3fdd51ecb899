/*
 * Serializable search reply holding a UUID, an array of SearchResult and a status string.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;
import java.util.UUID;

/**
 * The Class SearchOutput.
 */
public class SearchOutput implements Serializable
{

	private static final long serialVersionUID = 7769847606003693990L;

	public UUID                     SearchGuid;

	public SearchResult[]           Results;
	
	/**
	 * SearchOutputStatus defines the strings NotReady and Complete for this kind of value.
	 */
	public String                    Status; //Indicates status of processing
}
