package com.tornetia.smartcare.android.widgets.models;

import java.io.Serializable;

/**
 * JSON parseable representation of an option.
 */
public class Option implements Serializable {
	
	/**
	 * Changing this value makes Option instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 2475806354357716924L;

	/**
	 * Name of the option
	 */
	public String Name;
	
	/**
	 * Text of the option
	 */
	public String Text;
	
	/**
	 * Value indicating if answering the question with the option leads to the next question and may contain the name of the next question
	 */
	public String Next;
}
