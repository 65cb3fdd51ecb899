/*
 * Base activity that reports network changes to two overridable callbacks, connectivityLost and
 * connectivityFound, which by default show a toast. It learns of changes in two ways: a receiver
 * for connectivity broadcasts, registered in onCreate and unregistered in onDestroy, and a timer
 * that polls every 30 seconds. Each poll is posted through a handler created with the activity, so
 * the callbacks run on that thread rather than on the timer's thread.
 */
package com.tornetia.smartcare.android.widgets;

import android.app.Activity;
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

public class ConnectivityMonitorActivity extends Activity implements ConnectivityState {
    private Timer timer;
    private TimerTask ttask;
    private Handler mTimerHandler = new Handler();
    
    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity counts as lost if the broadcast flags no connectivity or
            // ConnectivityHelper reports offline; either one alone is enough.
            boolean showBox = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == true;
            showBox = showBox || !ConnectivityHelper.isOnline(context);
            if (showBox) {
                connectivityLost();
            } else {
                connectivityFound();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter broadcastReceiverIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, broadcastReceiverIntentFilter);

        timer = new Timer();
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

        // The first poll runs after 1 ms, then every 30,000 ms.
        timer.schedule(ttask, 1, 30 * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkStateReceiver);
        // cancel stops further scheduled polls, and purge removes the cancelled task from the
        // timer's queue.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void connectivityLost() {
        Toast.makeText(this, "Connection lost", Toast.LENGTH_LONG).show();
    }

    @Override
    public void connectivityFound() {
        Toast.makeText(this, "Connection found", Toast.LENGTH_LONG).show();
    }

    public void connectivityPoll() {
        if (ConnectivityHelper.isOnline(this)) {
            connectivityFound();
        } else {
            connectivityLost();
        }
    }
}
