package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Public Class <b>UserToken</b>
 * <br>
 * Token object to hold the User Token and its creation date
 *
 */
public class UserToken implements Serializable {

	private static final long serialVersionUID = 1108507329948750227L;

	/**
	 * Only UserName has a setter; the other private fields have no setter in this class.
	 */
	private String Value;
	private String UserData;
	private String T3Token;
	private Date   Created;
	private String UserName;
	private String[] AdditionalValues;
	
	/**
	 * Gets the string value.
	 *
	 * @return String - value.
	 */
	public String getValue() {
		// Returns null or blank text as is. hasValue treats null, empty and whitespace-only text
		// as absent.
		return Value;
	}

	/**
	 * Gets the string userdata.
	 *
	 * @return String - userdata.
	 */
	public String getUserData() {
		return UserData;
	}

	/**
	 * Gets the t 3 token.
	 *
	 * @return String - t3token
	 */
	public String getT3Token() {
		return T3Token;
	}

	/**
	 * Gets the created date.
	 *
	 * @return Date - created 
	 */
	public Date getCreated() {
		// Returns the stored Date itself, so changing it changes this token.
		return Created;
	}

	/**
	 * Gets the Additional Values
	 *
	 * @return String[] - AdditionalValues
	 */
	public String[] getAdditionalValues() { return AdditionalValues; }

	/**
	 * Checks if value is present or not
	 * 
	 * @return boolean - true/false
	 */
	public boolean hasValue() { return Value != null && Value.trim().length() > 0; }

    /**
     * Gets the string username.
     *
     * @return String - UserName.
     */
    public String getUserName() {
        return UserName;
    }
    
    /**
     * Sets userName
     * 
     * @param name the user name
     */
    public void setUserName(String name) {
        UserName = name;
    }
}
