/*
 * Stand-in for the maker's home-screen host: an Activity that hosts one widget as a home screen
 * would. The widget class comes from the launching intent (EXTRA_WIDGET) or from the activity's
 * meta-data of the same name in the manifest. It gets init, onCreate, then configure (or customize
 * with the EXTRA_CUSTOMIZE bundle) unless it was added before, then onStart, onResume and onFocus;
 * its content view is shown at its span of 80 dp cells. Pause, stop and destroy are forwarded.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.UUID;

public class WidgetTestActivity extends Activity {
    public static final String EXTRA_WIDGET = "com.sonyericsson.advancedwidget.framework.WIDGET";
    /** The widget's UUID as text; a new widget gets a random one. */
    public static final String EXTRA_WIDGET_ID = "com.sonyericsson.advancedwidget.framework.WIDGET_ID";
    /** A bundle for customize() instead of configure(). */
    public static final String EXTRA_CUSTOMIZE = "com.sonyericsson.advancedwidget.framework.CUSTOMIZE";
    /** int[] {x, y}: the span for a widget that names none; 4 x 1 otherwise. */
    public static final String EXTRA_SPAN = "com.sonyericsson.advancedwidget.framework.SPAN";
    private static final int CELL_DP = 80;

    private AdvWidget mWidget;
    private FrameLayout mScreen;
    private boolean mAdded;
    private boolean mResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreen = new FrameLayout(this);
        setContentView(mScreen);
        try {
            String name = getIntent().getStringExtra(EXTRA_WIDGET);
            if (name == null) {
                name = getPackageManager().getActivityInfo(getComponentName(),
                        PackageManager.GET_META_DATA).metaData.getString(EXTRA_WIDGET);
            }
            mWidget = (AdvWidget)Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("no widget to host", e);
        }
        String id = getIntent().getStringExtra(EXTRA_WIDGET_ID);
        mWidget.attach(this, id != null ? UUID.fromString(id) : UUID.randomUUID());
        boolean added = mWidget.getConfig(false) != null;
        mWidget.init(new AdvWidgetHostProxy(this));
        mWidget.onCreate(this);
        Bundle customization = getIntent().getBundleExtra(EXTRA_CUSTOMIZE);
        if (added) {
            show();
        } else if (customization != null) {
            onConfigured(mWidget.customize(customization) ? 1 : -1);
        } else {
            int result = mWidget.configure(this);
            if (result != 0) {
                onConfigured(result);
            }
        }
    }

    AdvWidget getWidget() {
        return mWidget;
    }

    /** A configured widget is kept and shown; any other result drops it. */
    void onConfigured(int result) {
        if (result == 1) {
            mWidget.saveConfig(mWidget.getConfig(true));
            mWidget.onConfigured(result);
            show();
        } else {
            finish();
        }
    }

    private void show() {
        View content = mWidget.getContentView();
        int[] span = mWidget.getSpanXY() != null ? mWidget.getSpanXY() : mWidget.mSpan;
        if (span == null) {
            span = getIntent().hasExtra(EXTRA_SPAN) ? getIntent().getIntArrayExtra(EXTRA_SPAN) : new int[] {4, 1};
        }
        float cell = CELL_DP * getResources().getDisplayMetrics().density;
        if (content != null) {
            mScreen.addView(content, new FrameLayout.LayoutParams(Math.round(span[0] * cell),
                    Math.round(span[1] * cell)));
        }
        mAdded = true;
        if (mResumed) {
            mWidget.onStart();
            mWidget.onResume();
            mWidget.onFocus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mAdded) {
            mWidget.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mAdded) {
            mWidget.onResume();
            mWidget.onFocus();
        }
    }

    @Override
    protected void onPause() {
        mResumed = false;
        if (mAdded) {
            mWidget.onDefocus();
            mWidget.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mAdded) {
            mWidget.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mWidget.onDestroy();
        super.onDestroy();
    }
}
