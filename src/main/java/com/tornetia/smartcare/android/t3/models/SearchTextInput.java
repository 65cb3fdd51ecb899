/*
 * Search request payload: a SearchContext, an array of search text strings and a SearchResult.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class SearchTextInput implements Serializable {

	private static final long serialVersionUID = 252143960417096805L;
	
	public SearchContext Context;
	
	public String[] SearchText;
	
	public SearchResult Current;
	
}
