package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;
import java.util.UUID;

/**
 * Public Class <b>ServiceItem</b>
 * <br>
 * Service item settings which will be used to perform search offline.
 *
 */
public class ServiceItem implements Serializable {

	private static final long serialVersionUID = 4420937832812583589L;

	public boolean MenuItemOnly;                // If true, we never allow this item to show up as a result
	public boolean NoResultsItem;               // Determines if this item should appear when no results found

	public boolean ShowAsParent;

	public String   ConfirmationTemplate;       // Template to use when prompting the user for confirmation
	public String   Action;			            // Direct name / value pairs for the interface to interpret (defined externally)
	public String   Text;                       // Display Text
	public String   TipText;                    // Explain the usage of this item to the user

	public String   Parent;                     // If ShowAsParent = 0, then this is the parent to SearchResultName
	public String[] SearchResultNames;          // If ShowAsParent = 1, this is the list of children to seek

	public String[] QueryTerms;                 // List of terms used to match user requests to this item
	/**
	 * Transient fields are skipped by Java serialization. After deserialization, Query and
	 * Question are null and IsGroup is false.
	 */
	public transient QueryResult[] Query;             // REST API query string for this item
	public transient String Question;
	public transient boolean IsGroup;                 // True if it has children
	/**
	 * Not transient, so unlike the three fields above it survives serialization.
	 */
	public UUID SearchGuid;

	@Override
	public String toString() {
		// Prints the literal text null when Action is unset, so toString never throws on it.
		return String.format("%s: Action=%s", getClass().getName(), Action != null ? Action : "null");
	}
}
