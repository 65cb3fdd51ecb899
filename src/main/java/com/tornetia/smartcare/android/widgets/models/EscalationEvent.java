/*
 * Holds an escalation request's account ID, reason and origin, fixed at construction and read back
 * through plain getters. The constructor rejects a null argument before storing anything, so each
 * getter returns the value that was passed in.
 */
package com.tornetia.smartcare.android.widgets.models;

import java.io.Serializable;

/**
 * Represents an escalation request. 
 */
public class EscalationEvent implements Serializable {

	private static final long serialVersionUID = -8962856925330291716L;
	
	/**
	 * Account ID.
	 */
	private String AccountId;
	
	/**
	 * Escalation reason.
	 */
	private String Reason;
	
	/**
	 * Value indicating how escalation was built.
	 */
	private String Origin;

	/**
	 * Checks all three arguments before any field is assigned, so a null in any one of them throws
	 * IllegalArgumentException; empty strings are accepted.
	 */
	public EscalationEvent(String accountId, String reason, String origin){
		if (accountId == null)
			throw new IllegalArgumentException("accountId is null");
		
	    if (reason == null)
	    	throw new IllegalArgumentException("reason is null");
	    
	    if (origin == null)
	    	throw new IllegalArgumentException("origin is null");
	    
		this.AccountId = accountId;
		this.Reason = reason;
		this.Origin = origin;
	}

	public String getAccountId() {
		return AccountId;
	}

	public String getReason() {
		return Reason;
	}

	public String getOrigin() {
		return Origin;
	}

}
