/*
 * Holds the layers of the tall widget's weather animation, gives them its clock and updates them
 * in the order they were added.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import com.sonyericsson.advancedwidget.weather.wide.conditions.AnimationClock;
import com.sonyericsson.uicomponents.Component;

/**
 * Weather component that holds the weather layers.
 */
public class WeatherGroup extends WeatherComponent {

    /**
     * Sets the clock of the group, of the layers in it and of the layers added later.
     */
    public void setClock(AnimationClock clock) {
        mClock = clock;
        for (int i = 0; i < getNbrChildren(); i++) {
            if (getChild(i) instanceof WeatherComponent) {
                ((WeatherComponent)getChild(i)).mClock = clock;
            }
        }
    }

    @Override
    public void update() {
        for (int i = 0; i < getNbrChildren(); i++) {
            Component child = getChild(i);
            if (child instanceof WeatherComponent) {
                ((WeatherComponent)child).update();
            }
        }
    }

    /**
     * Removes all layers.
     */
    public void clear() {
        clearAllDescendants();
    }
}
