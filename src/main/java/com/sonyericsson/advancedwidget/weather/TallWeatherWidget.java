/*
 * Tall-only weather widget that needs no configuration: configure reports 1 and customize returns
 * true without reading the bundle. onCreate builds the TallWeatherWidgetView, which is also
 * returned as the content view, and every lifecycle call is passed straight to it.
 */
package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;
import com.sonyericsson.advancedwidget.weather.tall.TallWeatherWidgetView;
import com.sonyericsson.uicomponents.util.Worker;

/**
 * Tall weather widget.
 */
public class TallWeatherWidget extends AdvWidget {

    /**
     * Exists only from onCreate until onDestroy; the lifecycle methods check it for null outside
     * that window.
     */
    private WeatherWidgetView mView;

    @Override
    public void init(AdvWidgetHostProxy proxy) {
        // Not used.
    }

    @Override
    public int configure(Context context) {
        return 1;
    }

    @Override
    public boolean customize(Bundle intent) {
        return true;
    }

    @Override
    public void onWidgetPicked(int value) {
        // Not used.
    }

    @Override
    public void onConfigured(int result) {
        // Not used.
    }

    @Override
    public void onCreate(Context context) {
        // Uses the same id format as SemcWidget.setView: MainConfigurationActivity's canonical
        // name, a colon, then this widget's id.
        String id = MainConfigurationActivity.class.getCanonicalName() + ":" + getId();
        mView = new TallWeatherWidgetView(this, id);
    }

    @Override
    public void onStart() {
        if (mView != null) {
            mView.onStart();
        }
    }

    @Override
    public void onPause() {
        if (mView != null) {
            mView.onPause();
        }
    }

    @Override
    public void onFocus() {
        if (mView != null) {
            mView.onFocus();
        }
    }

    @Override
    public void onDefocus() {
        if (mView != null) {
            mView.onDefocus();
        }
    }

    @Override
    public void onResume() {
        if (mView != null) {
            mView.onResume();
        }
    }

    @Override
    public void onStop() {
        if (mView != null) {
            mView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        // The Worker pool is cleared with true before the view is destroyed; unlike SemcWidget, no
        // superclass teardown is called here.
        Worker.clearPool(true);
        if (mView != null) {
            mView.onDestroy();
            mView = null;
        }
    }

    @Override
    public View getContentView() {
        // Returns null before onCreate and after onDestroy.
        return mView;
    }

    @Override
    public int[] getSpanXY() {
     // Not used.
        return null;
    }
}
