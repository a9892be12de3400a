/*
 * Hosts a wide weather widget in its collapsed form by building a WideWeatherCollapsedView in
 * onCreate and passing each lifecycle call and host request on to it. Each lifecycle override runs
 * the superclass first (onStart adjusts visibility before that) and then reaches the view only if
 * it exists. The view exists only from onCreate until onDestroy. Setup and lifecycle steps are
 * also reported to a CustomizationSetup that lives as long as the widget.
 */
package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;
import com.sonyericsson.advancedwidget.weather.settings.CustomizationSetup;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherCollapsedView;
import com.sonyericsson.expandablewidget.CollapsedWidget;
import com.sonyericsson.uicomponents.util.Worker;

public class WideWeatherWidget extends CollapsedWidget {
    /**
     * Null before onCreate and after onDestroy, so every use checks it first.
     */
    private WideWeatherCollapsedView mView;
    private CustomizationSetup mPresetCustomization = new CustomizationSetup();

    public static final String INTENT_ANIMATION_BUNDLE = "AnimationBundle";
    public static final String BUNDLE_ANIMATION_ID = "AnimationId";
    public static final String BUNDLE_ANIMATION_TIME = "AnimationTime";
    public static final String BUNDLE_ANIMATION_SEED = "AnimationSeed";


    @Override
    public void init(AdvWidgetHostProxy hostProxy) {
        mPresetCustomization.widgetInitCalled();
    }

    @Override
    public int configure(final Context hostContext) {
        mPresetCustomization.widgetConfigureCalled();
        return 1;
    }

    @Override
    public boolean customize(final Bundle settings) {
        mPresetCustomization.widgetCustomizeCalled(settings);
        return true;
    }

    @Override
    public void onWidgetPicked(final int ticket) {
    }

    @Override
    public void onConfigured(final int ticket) {
    }

    @Override
    public void onCreate(final Context bootstrapContext) {
        // The view is built and installed before the superclass onCreate runs. The customization
        // setup is told only after both, with the same id.
        mView = new WideWeatherCollapsedView(this, this.getId());
        this.setContentView(mView);
        super.onCreate(bootstrapContext);
        mPresetCustomization.widgetCreateCalled(this.getContext(),
                this.getId());
    }

    @Override
    public void onStart() {
        // If the content view was left hidden, it is made visible before the superclass and the
        // view start.
        View v = getContentView();
        if (v != null && v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
        super.onStart();
        if (mView != null) {
            mView.onStart();
        }
        mPresetCustomization.widgetStartCalled();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mView != null) {
            mView.onPause();
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();
        if (mView != null) {
            mView.onFocus();
        }
    }

    @Override
    public void onDefocus() {
        super.onDefocus();
        if (mView != null) {
            mView.onDefocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mView != null) {
            mView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mView != null) {
            mView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        // The customization setup is notified first and the Worker pool is cleared before the
        // superclass teardown. The view is destroyed last.
        mPresetCustomization.widgetDestroyCalled();
        Worker.clearPool(true);
        super.onDestroy();
        if (mView != null) {
            mView.onDestroy();
            // Clearing the field makes any later callback, including onRequest, do nothing.
            mView = null;
        }
    }

    @Override
    public void onRequest(final long requestId, final String requestData, final Bundle prebuiltSnapshot) {
        // A request that arrives while no view exists is dropped without an answer.
        if (mView != null) {
            mView.onRequest(requestId, requestData, prebuiltSnapshot);
        }
    }

    @Override
    public int[] getSpanXY() {
        return null;
    }

}
