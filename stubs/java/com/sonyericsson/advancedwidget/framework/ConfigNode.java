/*
 * Stand-in for the maker's advanced-widget framework: the attributes that a home screen keeps for
 * one widget.
 */
package com.sonyericsson.advancedwidget.framework;

import java.util.HashMap;
import java.util.Map;

public class ConfigNode {
    final HashMap<String, String> mAttributes = new HashMap<String, String>();

    ConfigNode(Map<String, ?> attributes) {
        for (Map.Entry<String, ?> e : attributes.entrySet()) {
            mAttributes.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /** The value, or null when the attribute is not set. */
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }
}
