/*
 * Callbacks to be told when connectivity is found or lost.
 */
package com.tornetia.smartcare.android.t3.helpers;

public interface ConnectivityState 
{
	public void connectivityFound();
	public void connectivityLost();
}
