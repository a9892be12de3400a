/*
 * Checks, under Robolectric, that a WeatherGroup hands its AnimationClock to each layer added to
 * it. It also checks that pausing the clock freezes the drawn frame, that resuming makes it move
 * again, and that four sample layers each draw a different frame once time passes. setUp builds a
 * 160x216 background Container that holds the group, so drawing the background renders the group's
 * layers. frame() is the one place that updates the group and then renders into a bitmap of that
 * size.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.sonyericsson.advancedwidget.weather.Looping;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.AnimationClock;
import com.sonyericsson.uicomponents.Container;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tall view's animation layers, in a group on a weather background as the view builds them. */
@RunWith(RobolectricTestRunner.class)
public class WeatherGroupTest {
    private Context mContext;
    private Container mBackground;
    private AnimationClock mClock;
    private WeatherGroup mGroup;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Utils.getScaleFactor(mContext.getResources(), 160, 240);
        mBackground = new Container(160, 216);
        // (80,108) is half of 160x216, the same centring the bitmap in frame() is drawn at.
        mBackground.setPosition(80, 108);
        mClock = new AnimationClock();
        mGroup = new WeatherGroup();
        mGroup.setClock(mClock);
        mBackground.addChild(mGroup);
    }

    private Bitmap frame() {
        // Update comes before draw so the frame shows the clock's time now; without it two frames
        // could match even though time moved.
        mGroup.update();
        Bitmap bitmap = Bitmap.createBitmap(160, 216, Bitmap.Config.ARGB_8888);
        mBackground.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theGroupDrivesEveryLayerFromItsClockAndTheyStandStillWhilePaused() {
        WeatherComponent[] layers = {new BackgroundClouds(mContext, mBackground), new Sunny(mContext, mBackground),
            new PartlyCloudy(mContext, mBackground), new MostlyCloudy(mContext, mBackground),
            new Fog(mContext, mBackground), new Showers(mContext, mBackground), new Rain(mContext, mBackground),
            new Snow(mContext, mBackground), new Flurries(mContext, mBackground),
            new RainClouds(mContext, mBackground), new Thunderstorm(mContext, mBackground),
            new Windy(mContext, mBackground), new Moon(mContext, mBackground), new Haze(mContext, mBackground),
            new HazeNight(mContext, mBackground), new Icy(mContext, mBackground, 150)};
        for (WeatherComponent layer : layers) {
            mGroup.addChild(layer);
            // Adding a child is what sets its clock, and it must be the very same clock object,
            // not a copy.
            assertSame(mClock, layer.mClock);
        }
        Looping.advance(700);
        Bitmap running = frame();
        mClock.pauseTime();
        // While paused, 1300 ms passing must leave the frame identical, pixel for pixel, to the
        // running one.
        Looping.advance(1300);
        assertTrue(running.sameAs(frame()));
        mClock.resumeTime();
        Looping.advance(1300);
        assertFalse(running.sameAs(frame()));

        mGroup.clear();
        assertEquals(0, mGroup.getNbrChildren());
    }

    @Test
    public void eachKindOfMotionChangesWithTime() {
        WeatherComponent[] kinds = {new Sunny(mContext, mBackground), new HazeNight(mContext, mBackground),
            new Snow(mContext, mBackground), new Windy(mContext, mBackground)};
        for (WeatherComponent layer : kinds) {
            // Clearing first keeps only the layer under test in the group, so no change can come
            // from a layer left from the previous pass.
            mGroup.clear();
            mGroup.addChild(layer);
            Bitmap before = frame();
            Looping.advance(400);
            // This middle frame updates the layer at 400 ms; the check compares the frames at 0
            // and 800 ms.
            frame();
            Looping.advance(400);
            // The class name is the failure message, so a failure names the layer that stood
            // still.
            assertFalse(layer.getClass().getSimpleName(), before.sameAs(frame()));
        }
    }
}
