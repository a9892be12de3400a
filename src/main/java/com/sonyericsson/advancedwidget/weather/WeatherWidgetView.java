package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * The content view of a weather widget: the widget forwards every lifecycle call of its host to
 * it.
 */
public abstract class WeatherWidgetView extends View {

    public WeatherWidgetView(Context context) {
        super(context);
    }

    public abstract void onCreate();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onFocus();

    public abstract void onDefocus();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    /**
     * A request from the expanded activity, delivered through the host.
     */
    public abstract void onRequest(long requestId, String request, Bundle params);
}
