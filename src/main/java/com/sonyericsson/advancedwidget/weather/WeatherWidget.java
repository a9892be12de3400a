/*
 * Declares a widget class that adds nothing to WidgetTestActivity and inherits all its behavior.
 */
package com.sonyericsson.advancedwidget.weather;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;

public class WeatherWidget extends WidgetTestActivity {

}
