/*
 * Stand-in for the maker's expandable-widget framework: the answer to a request to the host.
 */
package com.sonyericsson.expandablewidget;

public interface RequestCallback {
    void onCallback(Object result);
}
