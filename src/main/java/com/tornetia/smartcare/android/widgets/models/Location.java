package com.tornetia.smartcare.android.widgets.models;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * JSON parseable representation of a location record.
 */
public class Location implements Serializable {
	
	private static final long serialVersionUID = 6953696314431181400L;

	/**
	 * ID of location
	 */
	public int ID;
	
	/**
	 * Name of location
	 */
	public String Name;
	
	/**
	 * Additional information about the location. Optional.
	 */
	public String Description;
	
	/**
	 * Phone number of the location. Optional.
	 */
	public String Phone;
	
	/**
	 * Address of the location. Optional.
	 */
	public Address Address;
	
	/**
	 * Value indicating distance this location is from the center of the locations search coordinates.
	 */
	public double Distance;
	
	/**
	 * Value indicating the location type such as {@link LocationType#RetailStore}, {@link LocationType#ServiceCenter}
	 * or {@link LocationType#PaymentCenter}.
	 */
	public String Type;
	
	/**
	 * Value indicating if the Address field is to be displayed in the details of this location.
	 */
	public Boolean UseStreetAddress;
	
	/**
	 * Value indicating location latitude.
	 */
	public double Latitude;
	
	/**
	 * Value indicating location longitude.
	 */
	public double Longitude;
	
	/**
	 * Returns the location's name.
	 * @return String
	 */
	public String toString() {
		
		// A null name gives an empty string. Unlike toHTMLString, the name returned here is
		// trimmed.
		return (this.Name == null ? "" : this.Name.trim());
	}
	
	/**
	 * Returns the HTML formatted location's name.
	 * @return String
	 */
	public String toHTMLString() {

		// A null or whitespace-only name yields an empty string; otherwise the untrimmed name is
		// HTML-encoded.
		if (this.Name == null || this.Name.trim().length() == 0)
			return "";
		
		return TextUtils.htmlEncode(this.Name);
	}
	
	/**
	 * Returns the HTML formatted location's description.
	 * @return String
	 */
	public String descriptionToHTMLString() {

		// A null or whitespace-only description yields an empty string; otherwise the untrimmed
		// text is HTML-encoded.
		if (this.Description == null || this.Description.trim().length() == 0)
			return "";
		
		return TextUtils.htmlEncode(this.Description);
	}
	
	/**
	 * Returns the linkified HTML formatted location's phone number.
	 * @return String
	 */
	public String phoneToHTMLString() {
			
		if (this.Phone == null || this.Phone.trim().length() == 0)
			return "";

		// The href keeps digits only, while the link text is the encoded original. Example: "(555)
		// 123-4567" links to tel:5551234567. A leading "+" is dropped too.
		return String.format("<a href='tel:%s'>%s</a>", 
				this.Phone.replaceAll("[^\\d]", ""),
				TextUtils.htmlEncode(this.Phone));
	}
}
