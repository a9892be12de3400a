/*
 * Stand-in for the maker's advanced-widget framework: what a widget may ask of its host.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.AlertDialog;

public class AdvWidgetHostProxy {
    private final WidgetTestActivity mHost;

    AdvWidgetHostProxy(WidgetTestActivity host) {
        mHost = host;
    }

    /**
     * Shows the subtitles as a plain list under the title; the pick goes to the widget's
     * onWidgetPicked, and backing out reports -1. This host ignores the package and extra.
     */
    public void showWidgetPicker(String packageName, String title, String[] subtitles, Object extra) {
        new AlertDialog.Builder(mHost).setTitle(title)
                .setItems(subtitles, (dialog, which) -> mHost.getWidget().onWidgetPicked(which))
                .setOnCancelListener(dialog -> onConfigured(-1)).show();
    }

    /** Ends a configuration that configure() left pending: 1 adds the widget, -1 drops it. */
    public void onConfigured(int result) {
        mHost.onConfigured(result);
    }
}
