/*
 * Hosts the weather widget in one of two styles: a wide collapsed view with span (4, 1) or a tall
 * view with span (2, 3). The style is chosen through the host's picker or a customize bundle and
 * kept in the widget's config node under "type". Configuration runs configure, then the host
 * picker, then onWidgetPicked, or customize on its own; both paths build the view with setView and
 * save the style. onCreate restores the saved style before the superclass runs. Lifecycle calls
 * reach the CollapsedWidget superclass only for the wide style, and are always forwarded to the
 * current view.
 */
package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;
import com.sonyericsson.advancedwidget.framework.ConfigNode;
import com.sonyericsson.advancedwidget.weather.settings.CustomizationSetup;
import com.sonyericsson.advancedwidget.weather.tall.TallWeatherWidgetView;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherCollapsedView;
import com.sonyericsson.expandablewidget.CollapsedWidget;
import com.sonyericsson.uicomponents.util.Worker;

/**
 * Main SEMC weather widget class. Handle expand and pick.
 */
public class SemcWidget extends CollapsedWidget {
    /**
     * Intent key for animationbundle.
     */
    public static final String INTENT_ANIMATION_BUNDLE = "AnimationBundle";

    /**
     * Bundle key for animation id.
     */
    public static final String BUNDLE_ANIMATION_ID = "AnimationId";
    /**
     * Bundle key for animation time.
     */
    public static final String BUNDLE_ANIMATION_TIME = "AnimationTime";
    /**
     * Bundle key for animation seed.
     */
    public static final String BUNDLE_ANIMATION_SEED = "AnimationSeed";

    /**
     * The widget style expandable.
     */
    private static final int WIDGET_WIDE = 0;

    /**
     * The widget style standard.
     */
    private static final int WIDGET_TALL = 1;

    /**
     * Style last applied by setView; it starts at 0, which is WIDGET_WIDE, so until a style is set
     * the lifecycle methods behave as for the wide style.
     */
    private int mStyle;

    /**
     * Set in init and cleared after customize or onWidgetPicked, so only one of those can report
     * back through it per init.
     */
    private AdvWidgetHostProxy mHost;

    private WeatherWidgetView mView;

    /**
     * Takes the setup state of the widget's settings through the lifecycle, as the wide view
     * needs it.
     */
    private CustomizationSetup mPresetCustomization = new CustomizationSetup();

    @Override
    public void init(AdvWidgetHostProxy proxy) {
        mHost = proxy;
        mPresetCustomization.widgetInitCalled();
    }

    /**
     * Lists subtitles in expandable, then standard order; the chosen style arrives later through
     * onWidgetPicked, and the returned 0 goes to the host.
     */
    @Override
    public int configure(Context context) {
        mPresetCustomization.widgetConfigureCalled();
        Resources r = getContext().getResources();
        final String[] subTitles = {
                r.getString(R.string.subtitle_expandable_weather),
                r.getString(R.string.subtitle_standard_weather),
        };
        mHost.showWidgetPicker("com.sonyericsson.advancedwidget.weather", r.getString(R.string.picker_title),
                subTitles, null);
        return 0;
    }

    @Override
    public boolean customize(Bundle intent) {
        mPresetCustomization.widgetCustomizeCalled(intent);
        boolean ok = false;
        try {
            // A missing "style" makes Integer.valueOf throw NumberFormatException, as non-numeric
            // text does, so both cases end with ok false and nothing saved.
            int view = Integer.valueOf(intent.getString("style"));
            ok = setView(view);
        } catch (NumberFormatException e) {
            // No view style to read.
        }
        if (ok) {
            save();
        }
        mHost = null;
        return ok;
    }

    @Override
    public void onWidgetPicked(int style) {
        // Reports 1 to the host when the style was built and saved, and -1 for an unknown style.
        if (setView(style)) {
            save();
            mHost.onConfigured(1);
        } else {
            mHost.onConfigured(-1);
        }
        mHost = null;
    }

    @Override
    public void onConfigured(int result) {
        if (result == 1) {
            save();
        }
    }

    @Override
    public void onCreate(Context context) {
        // With no config or no "type" attribute, mStyle stays 0 and mView stays null, so no view
        // is built.
        ConfigNode conf = getConfig(false);
        if (conf != null) {
            String data = conf.getAttribute("type");
            if (data != null) {
                int type = Integer.parseInt(data);
                setView(type);
            }
        }
        super.onCreate(context);
        mPresetCustomization.widgetCreateCalled(getContext(), getId());
    }

    @Override
    public void onStart() {
        if (mStyle == WIDGET_WIDE) {
            View view = getContentView();
            // A hidden wide content view is made visible again before super.onStart runs.
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            super.onStart();
        }
        if (mView != null) {
            mView.onStart();
        }
        mPresetCustomization.widgetStartCalled();
    }

    @Override
    public void onPause() {
        if (mStyle == WIDGET_WIDE) {
            super.onPause();
        }
        if (mView != null) {
            mView.onPause();
        }
    }

    @Override
    public void onFocus() {
        if (mStyle == WIDGET_WIDE) {
            super.onFocus();
        }
        if (mView != null) {
            mView.onFocus();
        }
    }

    @Override
    public void onDefocus() {
        if (mStyle == WIDGET_WIDE) {
            super.onDefocus();
        }
        if (mView != null) {
            mView.onDefocus();
        }
    }

    @Override
    public void onResume() {
        if (mStyle == WIDGET_WIDE) {
            super.onResume();
        }
        if (mView != null) {
            mView.onResume();
        }
    }

    @Override
    public void onStop() {
        if (mStyle == WIDGET_WIDE) {
            super.onStop();
        }
        if (mView != null) {
            mView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the Worker pool with true first, then runs the superclass teardown, then destroys
        // the view and drops it.
        mPresetCustomization.widgetDestroyCalled();
        Worker.clearPool(true);
        super.onDestroy();
        if (mView != null) {
            mView.onDestroy();
            mView = null;
        }
    }

    private void save() {
        ConfigNode conf = getConfig(true);
        // Stores the style as a decimal string, which onCreate parses back.
        conf.setAttribute("type", Integer.toString(mStyle));
        saveConfig(conf);
    }

    /**
     * Sets which view style to setup.
     * @param style The style to setup.
     * @return Whether the style was set up.
     */
    private boolean setView(int style) {
        // The id is MainConfigurationActivity's canonical name, a colon and this widget's id, for
        // example "com.sonyericsson.advancedwidget.weather.MainConfigurationActivity:7", which
        // keeps every widget instance distinct.
        String id = MainConfigurationActivity.class.getCanonicalName() + ":" + getId();
        if (style == WIDGET_WIDE) {
            mView = new WideWeatherCollapsedView(this, getId());
            setWidgetSpan(4, 1);
        } else if (style == WIDGET_TALL) {
            mView = new TallWeatherWidgetView(this, id);
            setWidgetSpan(2, 3);
        } else {
            // Unknown styles return here, before mStyle or the content view change.
            return false;
        }
        mStyle = style;
        setContentView(mView);
        return true;
    }

    @Override
    public void onRequest(long requestId, String cmd, Bundle bundle) {
        // Requests go only to the current view and are dropped while none is set.
        if (mView != null) {
            mView.onRequest(requestId, cmd, bundle);
        }
    }
}
