/*
 * Turns connectivity broadcasts into a yes/no call on the listener, based on the active network's
 * connected state. start() registers a receiver and reports at once, and stop() unregisters it.
 * The receiver field doubles as the started flag, so a second start() or stop() in a row does
 * nothing.
 */
package com.sonyericsson.advancedwidget.weather.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports network availability to its listener between start() and stop(): once at start and on
 * every connectivity change.
 */
@SuppressWarnings("deprecation")
public class ConnectionStateManager {

    public interface AvailabilityListener {
        void onConnectionAvailability(boolean isAvailable);
    }

    private final Context mContext;
    private final AvailabilityListener mListener;
    private BroadcastReceiver mReceiver;

    public ConnectionStateManager(Context context, AvailabilityListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void start() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    report();
                }
            };
            mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Reporting right after registering gives the listener the current state without
            // waiting for a change broadcast.
            report();
        }
    }

    public void stop() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void report() {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as unavailable, as does one that exists but is not connected.
        mListener.onConnectionAvailability(info != null && info.isConnected());
    }
}
