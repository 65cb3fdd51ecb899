package com.tornetia.smartcare.android.widgets.models;

/**
 * Class representing supported question types.
 */
public final class QuestionType {

	/**
	 * Question type for a text control
	 */
	public static final String Text = "text";
	
	/**
	 * Question type for a text control that allows multiple lines of text
	 */
	public static final String FreeForm = "freeform";
	
	/**
	 * Question type for radio elements
	 */
	public static final String Radio = "option_radio";
	
	/**
	 * Question type for checkbox elements
	 */
	public static final String CheckBox = "option_checkbox";
	
	/**
	 * Question type for confirmation questions
	 */
	public static final String Confirmation = "confirmation";
	
	/**
	 * Question type for a number value
	 */
	public static final String Number = "number";
	
	/**
	 * Private constructor used to prohibit QuestionType instantiation.
	 */
    private QuestionType() {
    }
}
