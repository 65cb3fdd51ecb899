/*
 * Toasts connectivity changes, fed both by a broadcast receiver for system connectivity events and
 * by a timer that first fires after 1 ms and then every 30000 ms. Timer ticks are only posted to
 * mTimerHandler, so connectivityPoll and its toasts run on the thread that created the activity.
 * onCreate starts both sources and onDestroy stops both.
 */
package com.tornetia.smartcare.android.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityState;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectivityMonitorFragmentActivity extends FragmentActivity implements ConnectivityState {
	
	private Handler     mTimerHandler       = new Handler();
	private Timer       timer;
	private TimerTask   ttask;
	
	BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context,
	         Intent intent) {
	         // An absent EXTRA_NO_CONNECTIVITY reads as false; either that flag or a failed
	         // ConnectivityHelper.isOnline check reports a loss.
	         boolean noConnectivity = intent.getBooleanExtra(
	           ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

	         if (noConnectivity || !ConnectivityHelper.isOnline(context)) {
	        	 connectivityLost();
	         } else {
	        	 connectivityFound();
	         }
	      }
	    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final IntentFilter intentFilter = new IntentFilter(
			    ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkStateReceiver, intentFilter);
		
			timer = new Timer();

			// poll connectivity every 30 seconds on the UI thread
			ttask = new TimerTask() {

			@Override
			public void run() {
				mTimerHandler.post(new Runnable() {
				@Override
				public void run() {
					connectivityPoll();
				}
			});
			}
			};
			timer.schedule(ttask, 1, 30000);
			}
			@Override
			protected void onDestroy() {
			super.onDestroy();
			// Unregisters the receiver, then cancel stops future ticks and purge drops the
			// cancelled task from the timer queue.
			unregisterReceiver(networkStateReceiver);
		       if (timer != null)
		       {
		           timer.cancel();
		           timer.purge();
		       }			}	
	
	@Override
	public void connectivityLost() {
		Toast.makeText(this, "Connection lost", Toast.LENGTH_LONG).show();
	}

	@Override
	public void connectivityFound() {
		Toast.makeText(this, "Connection found", Toast.LENGTH_LONG).show();
	}

	/**
	 * Reports the state on every tick even when it has not changed, so a toast shows every 30
	 * seconds.
	 */
	public void connectivityPoll() {
		if(ConnectivityHelper.isOnline(this)) {
			connectivityFound();
		} else {
			connectivityLost();
		}
	}
}
