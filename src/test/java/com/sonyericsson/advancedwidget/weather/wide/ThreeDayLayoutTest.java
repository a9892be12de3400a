/*
 * Builds a ThreeDayLayout from a cached forecast with set conditions and temperatures, renders it
 * to a bitmap, and checks where the day columns sit and that their text is really drawn. Text is
 * found by counting pixels whose red, green and blue all exceed 160 inside a component's bounds,
 * mapped into the layout's bitmap. A count above 20 counts as drawn. The ThreeDayLayout is given a
 * CurrentWeatherLayout that is built and laid out first at the same 480x110 size.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.Looping;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Label;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreeDayLayoutTest {

    /** Counts light (text) pixels inside a component's bounds in the layout's bitmap. */
    private static int textPixels(Bitmap bitmap, Component c, Component root) {
        int count = 0;
        // Offsets are taken relative to the root, because the bitmap's origin is the root's
        // top-left corner, not the screen's.
        int left = Math.round(c.getScreenX() - root.getScreenX());
        int top = Math.round(c.getScreenY() - root.getScreenY());
        // Both loops are clamped to the bitmap, so a component partly outside it is counted only
        // where it overlaps; the float width and height bound the ends.
        for (int x = Math.max(0, left); x < Math.min(bitmap.getWidth(), left + c.getWidth()); x++) {
            for (int y = Math.max(0, top); y < Math.min(bitmap.getHeight(), top + c.getHeight()); y++) {
                int p = bitmap.getPixel(x, y);
                if (Color.red(p) > 160 && Color.green(p) > 160 && Color.blue(p) > 160) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void forecastDaysAreDrawnInTheirThirds() {
        Context context = RuntimeEnvironment.getApplication();
        UUID id = UUID.randomUUID();
        // Day three's temperatures are Integer.MIN_VALUE, and the checks below expect that column
        // to show its "No forecast" label instead of numbers.
        Utils.getForecastSharedPreference(context, id).edit().putFloat("gmtOffset", 1f)
                .putInt("currentCondition", 7).putInt("dayZeroCondition", 6).putInt("nightZeroCondition", 38)
                .putInt("dayOneCondition", 1).putInt("dayOneMaxTemp", 12).putInt("dayOneMinTemp", 3)
                .putInt("dayTwoCondition", 18).putInt("dayTwoMaxTemp", 9).putInt("dayTwoMinTemp", 4)
                .putInt("dayThreeCondition", 22).putInt("dayThreeMaxTemp", Integer.MIN_VALUE)
                .putInt("dayThreeMinTemp", Integer.MIN_VALUE).commit();
        WeatherForecast forecast = new WeatherForecast(context, id, null);
        final boolean[] loaded = new boolean[1];
        forecast.loadCachedWeather(() -> loaded[0] = true);
        Looping.until(() -> loaded[0]);

        CurrentWeatherLayout current = new CurrentWeatherLayout(context, new View(context), new Scheduler(), 2);
        current.setSize(480, 110);
        current.setMargin(6);
        current.layoutComponents();
        ThreeDayLayout three = new ThreeDayLayout("ThreeDayLayout", context, current);
        three.setSize(480, 110);
        // Left and right margins of 6 leave an inner width of 480 - 12 = 468 for the three
        // columns.
        three.setMargin(6, 0, 6, 0);
        three.layout();
        three.refresh(forecast);
        Bitmap bitmap = three.createBitmap();
        assertEquals(480, bitmap.getWidth());

        Component day1 = three.findById(Id.THREE_DAY_PLATE_1);
        Component day3 = three.findById(Id.THREE_DAY_PLATE_3);
        // Column 1 is centred at a sixth of the inner width, column 3 at five sixths.
        assertEquals(6 + 468 / 6f, day1.getScreenX() + day1.getWidth() / 2 - three.getScreenX(), 1f);
        assertEquals(6 + 468 * 5 / 6f, day3.getScreenX() + day3.getWidth() / 2 - three.getScreenX(), 1f);

        // Day 1 and 2 show weekday and temperatures; day 3 has no temperatures and says so.
        Label weekday = null;
        Label noInfo = null;
        // Scans day three's children: the label starting with "No forecast" is the notice, and a
        // visible three-character label is taken as the weekday.
        for (int i = 0; i < day3.getNbrChildren(); i++) {
            Component c = day3.getChild(i);
            if (c instanceof Label && ((Label)c).getText() != null) {
                if (((Label)c).getText().startsWith("No forecast")) {
                    noInfo = (Label)c;
                } else if (c.isVisible() && ((Label)c).getText().length() == 3) {
                    weekday = (Label)c;
                }
            }
        }
        assertTrue(textPixels(bitmap, weekday, three) > 20);
        assertTrue(noInfo.isVisible());
        assertTrue(textPixels(bitmap, noInfo, three) > 20);
        Label high = (Label)day1.getChild(2);
        // Day one's third child holds the high temperature, shown with two leading spaces and a
        // degree sign, so 12 becomes "  12°".
        assertEquals("  12\u00b0", high.getText());
        assertTrue(textPixels(bitmap, high, three) > 20);
        // Text sits at the top of the column: the weekday is in the upper half.
        assertTrue(weekday.getScreenY() - three.getScreenY() < 55);

        // The divider at a third of the width is lighter than the plate beside it.
        int x = Math.round(6 + 468 / 3f);
        int divider = bitmap.getPixel(x, 55);
        int plate = bitmap.getPixel(x + 20, 100);
        assertTrue(Color.red(divider) > Color.red(plate) + 30);
    }
}
