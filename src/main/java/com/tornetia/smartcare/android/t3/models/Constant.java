/*
 * A serializable name/value pair with public fields. The fixed serialVersionUID keeps stored
 * instances readable across compatible changes to the class.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

/**
 * A named value carried by an Action, e.g. a t3:// query parameter.
 */
public class Constant implements Serializable {

	private static final long serialVersionUID = -2417359016823360413L;

	public String Name;
	public String Value;

	public Constant() {
	}

	public Constant(String name, String value) {
		this.Name = name;
		this.Value = value;
	}
}
