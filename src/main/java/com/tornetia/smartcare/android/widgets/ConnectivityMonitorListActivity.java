/*
 * Runs the same connectivity monitoring on a list screen: a registered broadcast receiver and a
 * timer that first runs after 1 ms and then every 30000 ms both lead to connectivityLost or
 * connectivityFound, and each of those shows a long toast. The timer thread only posts to
 * mTimerHandler, so polling and toasts happen on the thread that built the activity. Both sources
 * start in onCreate and end in onDestroy.
 */
package com.tornetia.smartcare.android.widgets;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityState;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectivityMonitorListActivity extends ListActivity implements ConnectivityState {
	
	/**
	 * The no-argument Handler binds to the looper of the thread that instantiates the activity.
	 */
	private Handler     mTimerHandler       = new Handler();
	private Timer       timer;
	private TimerTask   ttask;
	
	BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context,
	         Intent intent) {
	         boolean noConnectivity = intent.getBooleanExtra(
	           ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

	         // When the intent has no EXTRA_NO_CONNECTIVITY the flag is false, which leaves
	         // ConnectivityHelper.isOnline to decide.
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
	unregisterReceiver(networkStateReceiver);
    if (timer != null)
    {
        // cancel halts further ticks; purge removes the cancelled task from the queue.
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
	 * Announces the state on each tick, whether or not it changed.
	 */
	public void connectivityPoll() {
		if(ConnectivityHelper.isOnline(this)) {
			connectivityFound();
		} else {
			connectivityLost();
		}
	}
}
