package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

/**
 * The Class SearchOutputStatus.
 */
public final class SearchOutputStatus implements Serializable {

	/**
	 * Only string constants live here; the private constructor means no instance is ever created.
	 */
	private static final long serialVersionUID = -5610665292831727642L;
		
	/** The Constant NotReady. */
	public static final String NotReady = "NotReady";
	
	/** The Constant Complete. */
	public static final String Complete = "Complete";

	/**
	 * Instantiates a new search output status.
	 */
	private SearchOutputStatus() { }
}
