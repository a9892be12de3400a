package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.os.Bundle;

/**
 * The interface that needs to be implemented by all animations.
 */
public interface Recreatable {
    /**
     * Called when the animation needs to be created. E.g. when added or when widget is re-used.
     */
    void onRecreate();

    /**
     * Called when the animation is released (not used anymore).
     */
    void onRelease();

    /**
     * Save the settings in a bundle.
     * @return The saved bundle.
     */
    Bundle saveToBundle();

    /**
     * Load the settings from a bundle.
     * @param bundle The bundle to load from.
     */
    void loadFromBundle(Bundle bundle);
}
