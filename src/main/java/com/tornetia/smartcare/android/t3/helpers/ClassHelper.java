package com.tornetia.smartcare.android.t3.helpers;

public final class ClassHelper {
	
	 /**
     * Private constructor to hide the implicit public one.
     */
    private ClassHelper() {
    } 
    /**
    * Looks up a class by its fully qualified name.
    *
    * @param name the fully qualified class name.
    * @return the class, or null if the name is empty or the class cannot be found.
    */
   public static Class<?> getClassByName(
   		final String name) {
    	Class<?> cls = null;
    	// A null or blank name returns null without calling Class.forName. A class that cannot be
    	// found also gives null, not an exception.
    	if(name == null || name.trim().length() == 0) {
	    	return cls;
	    }
		try {
			cls = Class.forName(name);
		} catch (ClassNotFoundException e) {
			// not found: return null
		}		
		return cls;
    }

}
