/*
 * Base of every layer of the tall widget's weather animation. A layer's state is a function of
 * its clock's time, recomputed on each update(). A layer added to another WeatherComponent, such
 * as the WeatherGroup, takes that component's clock.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import com.sonyericsson.advancedwidget.weather.wide.conditions.AnimationClock;
import com.sonyericsson.uicomponents.Component;

/**
 * Weather component that is animated from a clock.
 */
public abstract class WeatherComponent extends Component {
    protected AnimationClock mClock;

    @Override
    public void onAddedTo(Component parent) {
        if (parent instanceof WeatherComponent) {
            mClock = ((WeatherComponent)parent).mClock;
        }
    }

    /**
     * Moves, fades or turns the layer's images to the clock's time. Called once per frame.
     */
    public abstract void update();
}
