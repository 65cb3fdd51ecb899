/*
 * Serializable record of public fields tying customer, account, application and user names to a
 * session UUID with an action and phrase.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;
import java.util.UUID;

public class T3 implements Serializable {
	
	private static final long serialVersionUID = -5590426096129534652L;
	
	public String CustomerID;

    public String   AccountID;
  
    public String   ApplicationID;

    public String   UserName;

    public UUID SessionID;

    public String   Action;

    public String   Phrase;
}
