/*
 * Stand-in for the maker's expandable-widget framework: the activity a collapsed widget opens over
 * the home screen. Its proxy sends requests to the collapsed widget's onRequest; the widget's
 * bounds, snapshot and visibility are asked for here and answered through RequestCallback.
 */
package com.sonyericsson.expandablewidget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

public class ExpandedActivity extends Activity {
    static final String EXTRA_WIDGET = "com.sonyericsson.expandablewidget.WIDGET";

    public interface Proxy {
        void sendRequest(String request);

        void sendRequest(String request, Bundle params);
    }

    private boolean mFinishOnStop;
    private long mLastRequestId;

    private CollapsedWidget getWidget() {
        return CollapsedWidget.get(getIntent().getStringExtra(EXTRA_WIDGET));
    }

    public Proxy getProxy() {
        return new Proxy() {
            @Override
            public void sendRequest(String request) {
                sendRequest(request, null);
            }

            @Override
            public void sendRequest(String request, Bundle params) {
                CollapsedWidget widget = getWidget();
                if (widget != null) {
                    widget.onRequest(++mLastRequestId, request, params);
                }
            }
        };
    }

    public void setFinishOnStop(boolean finishOnStop) {
        mFinishOnStop = finishOnStop;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mFinishOnStop && !isFinishing()) {
            finish();
        }
    }

    public void requestHideWidget(RequestCallback callback) {
        setWidgetVisibility(View.INVISIBLE, callback, 0);
    }

    public void requestShowWidget(RequestCallback callback) {
        requestShowWidget(callback, 0);
    }

    /** Shows the collapsed widget again after delay ms, then answers. */
    public void requestShowWidget(RequestCallback callback, int delay) {
        setWidgetVisibility(View.VISIBLE, callback, delay);
    }

    private void setWidgetVisibility(final int visibility, final RequestCallback callback, int delay) {
        getWindow().getDecorView().postDelayed(() -> {
            CollapsedWidget widget = getWidget();
            if (widget != null && widget.getContentView() != null) {
                widget.getContentView().setVisibility(visibility);
            }
            if (callback != null) {
                callback.onCallback(null);
            }
        }, delay);
    }

    /** The collapsed widget's bounds on the screen, status bar included. */
    public Rect getWidgetScreenBounds() {
        CollapsedWidget widget = getWidget();
        Rect bounds = widget != null ? widget.getScreenBounds() : null;
        return bounds != null ? bounds : new Rect();
    }

    /** Answers with the widget's current bounds, or null when it has none. */
    public void requestWidgetScreenBounds(final RequestCallback callback) {
        getWindow().getDecorView().post(() -> {
            CollapsedWidget widget = getWidget();
            callback.onCallback(widget != null ? widget.getScreenBounds() : null);
        });
    }

    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public Bitmap getWidgetSnapshot() {
        CollapsedWidget widget = getWidget();
        return widget != null ? widget.mSnapshot : null;
    }

    public Rect getWindowBounds() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }
}
