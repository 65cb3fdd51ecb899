package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class Item implements Serializable  {	//This pojo is to serialize web service call return values

	private static final long serialVersionUID = 639315567599057242L;
	
	public String Name; //Item Name
	public String Value; //Item Value
	
	/**
	 * The empty constructor leaves Name and Value null until the fields are assigned directly.
	 */
	public Item(){
		
	}
	
	public Item(String name, String value){
		this.Name = name;
		this.Value = value;
	}
}
