/*
 * Stand-in for the maker's expandable-widget framework: a widget with a content view that can
 * open an ExpandedActivity over the home screen.
 */
package com.sonyericsson.expandablewidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidget;

import java.util.HashMap;
import java.util.UUID;

public abstract class CollapsedWidget extends AdvWidget {
    /** Created widgets by id, for the expanded activities they start. */
    private static final HashMap<UUID, CollapsedWidget> sWidgets = new HashMap<UUID, CollapsedWidget>();

    private View mContentView;
    Bitmap mSnapshot;

    static CollapsedWidget get(String id) {
        return id == null ? null : sWidgets.get(UUID.fromString(id));
    }

    public void setContentView(View view) {
        mContentView = view;
    }

    @Override
    public View getContentView() {
        return mContentView;
    }

    /** No span of its own: the one set through setWidgetSpan applies. */
    @Override
    public int[] getSpanXY() {
        return null;
    }

    /** Starts the activity with the extras; it gets this widget's snapshot and bounds. */
    public void startExpandedActivity(Class<? extends ExpandedActivity> activity, Intent extras, Bitmap snapshot) {
        mSnapshot = snapshot;
        Intent intent = new Intent(getContext(), activity).putExtras(extras);
        intent.putExtra(ExpandedActivity.EXTRA_WIDGET, getId().toString());
        getActivity().startActivity(intent);
    }

    /** The content view's bounds on the screen, or null while it has none. */
    Rect getScreenBounds() {
        if (mContentView == null || !mContentView.isAttachedToWindow()) {
            return null;
        }
        int[] xy = new int[2];
        mContentView.getLocationOnScreen(xy);
        return new Rect(xy[0], xy[1], xy[0] + mContentView.getWidth(), xy[1] + mContentView.getHeight());
    }

    /** This host draws the content view in its own window, so a finished frame needs no signal. */
    public void notifyDrawFinished() {
    }

    @Override
    public void onCreate(Context context) {
        sWidgets.put(getId(), this);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onFocus() {
    }

    @Override
    public void onDefocus() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        sWidgets.remove(getId());
        mSnapshot = null;
    }
}
