package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

/**
 * The Class SearchResult.
 */
public class SearchResult implements Serializable 
{
	private static final long serialVersionUID = 5678820382968745383L;

	public String       Text;       	// Matched text
    
	/**
	 * A float, so it reads 0.0 when never set.
	 */
	public float        Confidence;  	// Score assigned by the recognizer

	public String       Action;			// Direct name / value pairs for the interface to interpret (defined externally)

	/**
	 * Null until assigned; each element is one key/value pair.
	 */
	public QueryResult[] Query;       	// REST API query string

	public String       ConfirmationText;  	// How to describe the result when confirming.
}
