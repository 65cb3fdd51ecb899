package com.tornetia.smartcare.android.widgets.models;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * JSON parseable representation of a mailing address.
 */
public class Address implements Serializable {
	
	/**
	 * Changing this value makes Address instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 5117729910046049594L;

	/**
	 * Street address portion of the mailing address.
	 */
	public String Street;
	
	/**
	 * City portion of the mailing address.
	 */
	public String City;
	
	/**
	 * State portion of the mailing address.
	 */
	public String State;
	
	/**
	 * PostalCode portion of the mailing address.
	 */
	public String PostalCode;
	
	/**
	 * Creates a comma separated string version of the address.
	 * @return String
	 */
	public String toString() {
		return generateOutput(", ");
	}
	
	/**
	 * Creates an HTML formatted string version of the address.
	 * @return String
	 */
	public String toHTMLString() {
		// don't use <br /> directly since html-encoding would escape it
		return TextUtils.htmlEncode(generateOutput("[br /]")).replace("[br /]", "<br />");
	}
	
	/**
	 * Generates the specified format string version of the address.
	 * @return String
	 */
	private String generateOutput(String lineSeparator) {
		
		// Null or blank parts are skipped, and a separator is added only after some text, so the
		// result never starts with one. All parts blank gives an empty string.
		StringBuffer output = new StringBuffer();
		
		if (this.Street != null && this.Street.trim().length() > 0) {
			output.append(this.Street.trim());
		}
		
		// Only the street-to-city break uses lineSeparator; state and postal code stay on the
		// city's line. Example: "1 Main St", "Springfield", "IL", "62701" with ", " gives "1 Main
		// St, Springfield, IL 62701".
		if (this.City != null && this.City.trim().length() > 0) {
			if (output.length() > 0)
				output.append(lineSeparator);
			output.append(this.City.trim());
		}
		
		if (this.State != null && this.State.trim().length() > 0) {
			if (output.length() > 0)
				output.append(", ");
			output.append(this.State.trim());
		}
		
		if (this.PostalCode != null && this.PostalCode.trim().length() > 0) {
			if (output.length() > 0)
				output.append(" ");
			output.append(this.PostalCode.trim());
		}
		
		return output.toString();
	}
}
