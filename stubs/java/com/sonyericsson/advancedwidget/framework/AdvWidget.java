/*
 * Stand-in for the maker's advanced-widget framework: a widget that a home screen hosts. The host
 * (here WidgetTestActivity) gives it its context, id and activity before init, and calls its
 * lifecycle methods.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.UUID;

public abstract class AdvWidget {
    private Activity mActivity;
    private UUID mId;
    int[] mSpan;

    void attach(Activity activity, UUID id) {
        mActivity = activity;
        mId = id;
    }

    public Context getContext() {
        return mActivity;
    }

    public UUID getId() {
        return mId;
    }

    /** The activity to start other screens from. */
    public Activity getActivity() {
        return mActivity;
    }

    private SharedPreferences getConfigPreferences() {
        return mActivity.getSharedPreferences(AdvWidget.class.getName() + ":" + mId, Context.MODE_PRIVATE);
    }

    /** The config node kept for this widget; null when there is none and create is false. */
    public ConfigNode getConfig(boolean create) {
        SharedPreferences prefs = getConfigPreferences();
        return prefs.getAll().isEmpty() && !create ? null : new ConfigNode(prefs.getAll());
    }

    public void saveConfig(ConfigNode config) {
        SharedPreferences.Editor editor = getConfigPreferences().edit().clear();
        for (String name : config.mAttributes.keySet()) {
            editor.putString(name, config.mAttributes.get(name));
        }
        // A node with no attributes is kept under an empty name, so the widget counts as added.
        editor.putString("", "").commit();
    }

    /** Cells the widget takes on the home screen. */
    public void setWidgetSpan(int x, int y) {
        mSpan = new int[] {x, y};
    }

    public abstract void init(AdvWidgetHostProxy hostProxy);

    /** 1 when configured now; 0 when the answer comes later through the proxy's onConfigured. */
    public abstract int configure(Context hostContext);

    public abstract boolean customize(Bundle settings);

    public abstract void onWidgetPicked(int index);

    public abstract void onConfigured(int result);

    public abstract void onCreate(Context context);

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onFocus();

    public abstract void onDefocus();

    public abstract void onResume();

    public abstract void onStop();

    public abstract void onDestroy();

    public void onRequest(long requestId, String request, Bundle params) {
    }

    public abstract View getContentView();

    /** The span the widget asks for, or null for the default. */
    public abstract int[] getSpanXY();
}
