package com.tornetia.smartcare.android.widgets.models;

import java.io.Serializable;

/**
 * JSON parseable representation of a question.
 */
public class Question implements Serializable {
	
	/**
	 * Type holds a QuestionType string such as "option_radio". Changing this value makes Question
	 * instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -2994565983928469487L;

	/**
	 * Name of the question
	 */
	public String Name;
	
	/**
	 * Question type, one of the {@link QuestionType} values
	 */
	public String Type;
	
	/**
	 * Value indicating if question must be answered in order to submit the feedback
	 */
	public boolean Required;
	
	/**
	 * Question text
	 */
	public String Text;
	
	/**
	 * Next question in submission sequence
	 */
	public String Next;
	
	/**
	 * Text for the button used to indicate if this question was asked and answered
	 */
	public String ButtonLabel;
	
	/**
	 * Array of Option elements for the question
	 */
	public Option[] Options;
	
	/**
	 * Image URL for the question
	 */
	public String ImageUrl;
}
