/*
 * Drives the wide widget's CurrentWeatherLayout through a table of condition codes. For each code
 * it checks which animation class is built and that the drawn animation changes over time. Two
 * further checks cover parts the widget uses: the alpha cap of WideRunningDrops and the height of
 * the bottom plate. Each code is written into the forecast preferences of one random widget id,
 * and a WeatherForecast is reloaded from that cache. After the load callback fires, the layout is
 * released, refreshed and recreated so it builds the animation for the new forecast.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.Looping;
import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.utils.CachedNinePatchImage;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.HazyNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideClearNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideCloudy;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideCloudyNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideFoggy;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideHazySunshine;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideMostlySunny;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WidePartlyCloudyNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WidePartlySunny;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WidePartlySunnyShowers;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideRain;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideRunningDrops;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideShowers;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSleet;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSnow;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSunny;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideThunderstorm;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideWindy;

import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.NinePatchImage;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every condition animation of the wide widget, for its codes. */
@RunWith(RobolectricTestRunner.class)
public class CurrentWeatherLayoutTest {

    /**
     * Renders the whole layout into a bitmap of its size, rounded to whole pixels, with the centre
     * as the draw position, so two calls at different times can be compared with sameAs.
     */
    private static Bitmap draw(CurrentWeatherLayout layout) {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(layout.getWidth()), Math.round(layout.getHeight()),
                Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap), layout.getWidth() / 2, layout.getHeight() / 2);
        return bitmap;
    }

    @Test
    public void eachConditionRunsItsAnimation() {
        // Pairs of a condition code and its expected animation class; several codes may share one
        // class, and a null class means the code must build no ConditionAnimation at all.
        Object[][] codes = {{22, WideSnow.class}, {19, WideSnow.class}, {12, WideShowers.class},
            {18, WideRain.class}, {25, WideSleet.class}, {11, WideFoggy.class}, {7, WideCloudy.class},
            {1, WideSunny.class}, {2, WideMostlySunny.class}, {3, WidePartlySunny.class},
            {14, WidePartlySunnyShowers.class}, {5, WideHazySunshine.class}, {32, WideWindy.class},
            {15, WideThunderstorm.class}, {37, HazyNight.class}, {38, WideCloudyNight.class},
            {33, WideClearNight.class}, {34, WidePartlyCloudyNight.class}, {24, null}};
        Context context = RuntimeEnvironment.getApplication();
        UUID id = UUID.randomUUID();
        CurrentWeatherLayout layout = new CurrentWeatherLayout(context, new View(context),
                new com.sonyericsson.uicomponents.util.Scheduler(), 0);
        // Size and margin are set before layoutComponents, which lays the children out once for
        // the whole loop.
        layout.setSize(480, 120);
        layout.setMargin(6);
        layout.layoutComponents();
        for (Object[] code : codes) {
            // commit, unlike apply, writes synchronously, so the code is stored before the
            // forecast reads its cache.
            Utils.getForecastSharedPreference(context, id).edit().putInt("currentCondition", (Integer)code[0])
                    .commit();
            WeatherForecast forecast = new WeatherForecast(context, id, null);
            // A one-element array, because the lambda can only capture an effectively final local
            // but must still set the flag.
            final boolean[] loaded = new boolean[1];
            forecast.loadCachedWeather(() -> loaded[0] = true);
            Looping.until(() -> loaded[0]);
            // The loop relies on this order to replace the previous code's animation with the one
            // for the forecast just loaded.
            layout.release();
            layout.refresh(forecast);
            layout.recreate(null);
            Object animation = layout.findById("ConditionAnimation");
            if (code[1] == null) {
                assertNull(animation);
                continue;
            }
            // The code pair is the message, so a failure names the code whose class differs.
            assertEquals(Arrays.toString(code), code[1], animation.getClass());
            if (animation instanceof HazyNight) {
                // The haze is scaled up to the animation's whole-pixel width.
                Component hazyNight = (Component)animation;
                // The animation's width is a float, so it is truncated with an int cast to compare
                // with the bitmap's integer width.
                assertEquals((int)hazyNight.getWidth(), ((Image)hazyNight.getChild(1)).getBitmap().getWidth());
            }
            // Half a second in first, so the before frame is taken mid-animation; 1.5 s more must
            // change at least one pixel.
            Looping.advance(500);
            Bitmap before = draw(layout);
            Looping.advance(1500);
            assertFalse(Arrays.toString(code), before.sameAs(draw(layout)));
        }
    }

    @Test
    public void runningDropsFadeOutFromTheirCap() {
        Container card = new Container(480, 120);
        WideRunningDrops drops = new WideRunningDrops(RuntimeEnvironment.getApplication().getResources(),
                5, true, true, true, 7);
        card.addChild(drops);
        // onRecreate builds the drops' children; the first of them is a column whose own children
        // are the drops checked below.
        drops.onRecreate();
        Component column = drops.getChild(0);
        // Steps a clock by hand from 0 to 20 s in 20 ms steps, calling onUpdate with each time
        // directly, and at each step every drop in the column must stay at or below alpha 0x88.
        for (long now = 0; now < 20000; now += 20) {
            drops.onUpdate(now);
            for (int i = 0; i < column.getNbrChildren(); i++) {
                assertTrue(now + " ms", column.getChild(i).getAlpha() <= 0x88);
            }
        }
    }

    @Test
    public void theBottomPlateHoldsTheWholeBarBelowItsHighlight() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Rect padding = new Rect();
        // padding is an out-parameter the call fills in; its top is checked below to be above
        // zero.
        Bitmap plate = Elements.createBottomPlate(res, 200, 30, 0xffffff, padding);
        NinePatchImage bar = new CachedNinePatchImage(res, R.drawable.w_plate_time);
        // The bar gets the same 200x30 content size as the plate, so its height is the one the
        // plate must hold below its top padding.
        bar.setContentSize(200, 30);
        assertTrue(padding.top > 0);
        assertEquals(padding.top + Math.round(bar.getHeight()), plate.getHeight());
    }
}
