package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity;
import com.sonyericsson.expandablewidget.ExpandedActivity;

import java.util.UUID;

/**
 * Activity used when widget is expanded and "zooming".
 */
public class WideWeatherExpandedActivity extends ExpandedActivity {
    private WideWeatherExpandedView mView;

    /**
     * Apply a dim effect to the background (whatever is drawn behind this
     * activity).
     *
     * @param dimAmount The intensity of the effect, 0.0 = no dimming, 1.0 =
     *            total darkness.
     */
    public void dimBackground(final float dimAmount) {
        // The attributes must be written back with setAttributes for the new dim amount to apply.
        // FLAG_DIM_BEHIND turns the dimming on.
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = dimAmount;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setWindowAnimations(1);
    }

    /**
     * Send a request to the collapsed widget to refresh its snapshot.
     */
    public void refreshCollapsedWidgetSnapshot() {
        getProxy().sendRequest(ExpandedProtocol.REFRESH_SNAPSHOT);
    }

    /**
     * Sends a refresh animation command to the collapsed widget.
     *
     * @param animationTime The animation time.
     * @param animationSetup A bundle containing the setup for the animation to
     *            run, may be <code>null</code>.
     */
    public void refreshCollapsedWidgetAnimation(final long animationTime,
            final Bundle animationSetup) {
        // The animation setup is only sent when given, but the time is always sent.
        final Bundle params = new Bundle();
        if (animationSetup != null) {
            params.putBundle(ExpandedProtocol.KEY_SETUP_BUNDLE, animationSetup);
        }
        params.putLong(ExpandedProtocol.KEY_ANIMATION_TIME, animationTime);
        getProxy().sendRequest(ExpandedProtocol.REFRESH_ANIMATION, params);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dims whatever is behind the activity by 75 percent.
        dimBackground(0.75f);
        setFinishOnStop(true);

        final Intent intent = getIntent();

        // A missing WidgetId leaves the id null. A malformed string makes UUID.fromString throw
        // IllegalArgumentException, so onCreate fails.
        String widgetIdString =
                intent.getStringExtra(MainConfigurationActivity.INTENT_EXTRA_WIDGETID);
        UUID widgetIdToRun = null;
        if (widgetIdString != null) {
            widgetIdToRun = UUID.fromString(widgetIdString);
        }

        Bundle animationSetup =
                intent.getBundleExtra(ExpandedProtocol.INTENT_EXTRA_ANIMATION_BUNDLE);
        // Width and height default to 0 when the extras are absent.
        int widgetWidth = intent.getIntExtra(ExpandedProtocol.WIDGET_WIDTH, 0);
        int widgetHeight = intent.getIntExtra(ExpandedProtocol.WIDGET_HEIGHT, 0);

        mView = new WideWeatherExpandedView(this, widgetIdToRun, animationSetup, widgetWidth,
                widgetHeight);
        setContentView(mView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lifecycle calls reach the view after the superclass has run. mView exists only after
        // onCreate.
        mView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mView.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handled entirely by the view. super is not called, so the activity does not
        // finish here by itself.
        mView.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        mView.onUserLeaveHint();
    }
}
