/*
 * Serializable bag of public fields naming the culture, session UUID, user, customer, recognition
 * track and platform; SearchTextInput carries one as Context.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;
import java.util.UUID;

/**
 * The Class SearchContext.
 */
public class SearchContext implements Serializable {
	
	private static final long serialVersionUID = -7369855182827357326L;
	
	public String              Culture; 
		
	public UUID              SessionID;
	
	public String              UserID;
	
	public String              CustomerID;

	public String  RecognitionTrack;

	public String Platform;
}
