/*
 * Runs the wide widget in a host activity and taps its collapsed view to start
 * WideWeatherExpandedActivity, then checks what the expanded view shows and does. The checks cover
 * the intent extras and the shared snapshot, the condition animation and its time carried across,
 * and the forecast plates. They also cover the links to the service's pages, the settings round
 * trip, and collapsing again on back or on leaving. setUp writes the city, unit and update
 * interval to the widget's settings before the host is built, then waits until the collapsed view
 * is clickable and shows its degree label. expand() must run before any helper that reads mView or
 * mExpanded.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;
import com.sonyericsson.advancedwidget.weather.Looping;
import com.sonyericsson.advancedwidget.weather.StandIn;
import com.sonyericsson.advancedwidget.weather.Screen;
import com.sonyericsson.advancedwidget.weather.WeatherWidget;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherBroker;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.Label;

import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The expanded wide widget, as a tap on the collapsed one starts it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class WideWeatherExpandedTest {
    @Rule
    public final StandIn mService = new StandIn();

    private Context mContext;
    private UUID mId;
    private ActivityController<WeatherWidget> mHost;
    private WideWeatherCollapsedView mCollapsed;
    private ActivityController<WideWeatherExpandedActivity> mExpanded;
    private WideWeatherExpandedView mView;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mId = UUID.randomUUID();
        // An interval of three seconds, as the widget reads it from its settings file.
        Utils.getSettingsSharedPreference(mContext, mId).edit().putString("cityId", cityWithAnimation())
                .putString("unitFormat", "celsius").putString("updateInterval", "3000").commit();
        Intent intent = new Intent(mContext, WeatherWidget.class);
        intent.putExtra(WidgetTestActivity.EXTRA_WIDGET_ID, mId.toString());
        mHost = Robolectric.buildActivity(WeatherWidget.class, intent).setup();
        mCollapsed = WideWeatherWidgetTest.widget(mHost.get());
        // Waits for both a clickable view and a degree label, so the forecast has loaded and been
        // laid out before anything is tapped.
        Looping.until(() -> mCollapsed.mClickable && WideWeatherWidgetTest.label(mCollapsed, "Degree") != null);
        // Half a second of frames lets the collapsed animation run, so the time handed to the
        // expanded view is past zero.
        Screen.frames(mCollapsed, 500);
    }

    /**
     * A city whose weather now has an animation that goes on across collapsing and expanding,
     * that is, none of ice, cold, thunder or wind.
     */
    private static String cityWithAnimation() throws Exception {
        WeatherBroker broker = new WeatherBroker();
        // Tries city ids upward from 1001 with no upper bound and returns the first whose current
        // condition code is outside the excluded list; the loop ends only by returning or by the
        // broker throwing.
        for (int id = 1001;; id++) {
            int code = broker.getWeatherdata("cityId:" + id).getWeatherCurrentCondition().getWeatherType();
            if (!java.util.Arrays.asList(15, 16, 17, 24, 31, 32, 41, 42).contains(code)) {
                return "cityId:" + id;
            }
        }
    }

    private static void tap(View view, Component target) {
        // Taps the centre of the component in screen coordinates.
        float x = target.getScreenX() + target.getWidth() / 2;
        float y = target.getScreenY() + target.getHeight() / 2;
        // A down and then an up at the same point, 10 ms apart, sent through the view so its own
        // touch handling sees a whole tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the collapsed widget and opens what it starts, as the home screen goes to the back. */
    private Intent expand() {
        WideWeatherWidgetTest.tap(mCollapsed);
        // The host's shadow records the started intent instead of launching it, so the test builds
        // the expanded activity from it, after pausing and stopping the host as the home screen
        // would be.
        Intent started = shadowOf(mHost.get()).getNextStartedActivity();
        mHost.pause().stop();
        mExpanded = Robolectric.buildActivity(WideWeatherExpandedActivity.class, started).setup();
        mView = Screen.find(mExpanded.get().getWindow().getDecorView(),
                WideWeatherExpandedView.class);
        // Renders 16 ms frames, at most 100 of them, until the view's state reaches 1; the assert
        // fails if it never does.
        for (int i = 0; i < 100 && mView.mState != 1; i++) {
            Screen.frames(mView, 16);
        }
        assertEquals(1, mView.mState);
        return started;
    }

    private CurrentWeatherLayout current() {
        return (CurrentWeatherLayout)mView.mContent.findById("CurrentWeather");
    }

    @Test
    public void aTapStartsTheExpandedActivityWithTheWidgetAndItsSnapshot() {
        Intent started = expand();
        assertEquals(WideWeatherExpandedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mId.toString(), started.getStringExtra("WidgetId"));
        assertEquals(mCollapsed.getWidth(), started.getIntExtra("com.sonyericsson.advancedwidget.weather.widgetWidth", 0));
        assertEquals(mCollapsed.getHeight(), started.getIntExtra("com.sonyericsson.advancedwidget.weather.widgetHeight", 0));
        assertTrue(started.getBundleExtra("AnimationBundle").containsKey("AnimationTime"));
        // assertSame: the expanded activity must get the collapsed view's own bitmap cache object,
        // not a copy.
        assertSame(mCollapsed.mBitmapCache, mExpanded.get().getWidgetSnapshot());
        // The collapsed widget is hidden while the expanded one is shown.
        assertEquals(View.INVISIBLE, mCollapsed.getVisibility());
    }

    @Test
    public void itGoesOnWithTheAnimationAndShowsTheForecastPlates() {
        Class<?> animation = mCollapsed.mCurrentWeatherLayout.findById("ConditionAnimation").getClass();
        long time = expand().getBundleExtra("AnimationBundle").getLong("AnimationTime");
        assertTrue(time > 0);
        assertEquals(animation, current().findById("ConditionAnimation").getClass());
        // At least the handed-over time, because the expanded view kept rendering frames during
        // expand().
        assertTrue(current().getAnimationTime() >= time);

        WeatherForecast forecast = mView.mForecast;
        Image3d dayNight = (Image3d)mView.mContent.findById("DayNightLayout");
        assertTrue(dayNight.isVisible());
        assertTrue(dayNight.getBitmap() != null);
        Image3d threeDays = (Image3d)mView.mContent.findById("ThreeDayPlateSnapshot");
        assertTrue(threeDays.isVisible());
        // The snapshot bitmap is as wide as its component, rounded to whole pixels.
        assertEquals(Math.round(threeDays.getWidth()), threeDays.getBitmap().getWidth());
        Component day1 = mView.mContent.findById("ThreeDayLayout").findById(Id.THREE_DAY_PLATE_1);
        // Day one's children 2 and 3 hold the forecast's high and low for day 1, each as two
        // spaces, the number and a degree sign.
        assertEquals("  " + forecast.getMaxTemperature(1) + "\u00b0", ((Label)day1.getChild(2)).getText());
        assertEquals("  " + forecast.getMinTemperature(1) + "\u00b0", ((Label)day1.getChild(3)).getText());
        assertTrue(mView.mContent.findById("FifteenDayPlateSnapshot").isVisible());
    }

    @Test
    public void theLinksOpenTheServicesPages() {
        expand();
        // substring(7) drops the seven-character "cityId:" prefix and leaves the number the page
        // URLs use.
        String city = Utils.getSettingsSharedPreference(mContext, mId).getString("cityId", null).substring(7);
        String host = mService.getUrlHost() + "/pages/";
        tap(mView, mView.mContent.findById("DayNightLink"));
        Intent page = shadowOf(mExpanded.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // metric=1 follows from the "celsius" unit written in setUp.
        assertEquals(host + "hourly.aspx?cityid=" + city + "&metric=1", page.getDataString());
        tap(mView, mView.mContent.findById("ThreeDayLink1"));
        // The first three-day link asks the page for day=2.
        assertEquals(host + "details.aspx?cityid=" + city + "&day=2&metric=1",
                shadowOf(mExpanded.get()).getNextStartedActivity().getDataString());
        tap(mView, mView.mContent.findById("FifteenDayLink"));
        assertEquals(host + "forecast.aspx?cityid=" + city + "&metric=1",
                shadowOf(mExpanded.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void theSettingsButtonOpensSettingsAndAChangeThereRefreshesTheForecast() throws Exception {
        expand();
        tap(mView, mView.mContent.findById("SettingsButton"));
        Intent settings = shadowOf(mExpanded.get()).getNextStartedActivity();
        assertEquals(MainConfigurationActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(mId.toString(), settings.getStringExtra("WidgetId"));
        // After it has started settings, pausing and stopping the expanded activity must leave it
        // finishing.
        mExpanded.pause().stop();
        assertTrue(mExpanded.get().isFinishing());

        MainConfigurationActivity screen = Robolectric.buildActivity(MainConfigurationActivity.class, settings)
                .setup().get();
        Preference unit = screen.findPreference("unitFormatUi");
        // Calls the preference's listener directly, as a change made on the settings screen would.
        unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "fahrenheit");
        // The expected text is worked out separately: a broker set to imperial gives the city's
        // current temperature, and a degree sign is appended.
        WeatherBroker broker = new WeatherBroker();
        broker.setUnitFormat(WeatherBroker.UNIT_FORMAT_IMPERIAL);
        String fahrenheit = broker.getWeatherdata(Utils.getSettingsSharedPreference(mContext, mId)
                .getString("cityId", null)).getWeatherCurrentCondition().getTemperature()
                + "\u00b0";
        // Restarting the host brings the collapsed widget back, and the wait ends only once its
        // degree label shows that Fahrenheit value.
        mHost.restart().resume();
        Looping.until(() -> mCollapsed.mCurrentWeatherLayout != null
                && fahrenheit.equals(WideWeatherWidgetTest.label(mCollapsed, "Degree")));
    }

    @Test
    public void backAndLeavingCollapseItAndTheCollapsedWidgetRedraws() throws Exception {
        expand();
        // A fetch in the expanded view refreshes the collapsed widget's snapshot.
        Thread.sleep(3100);
        Looping.advance(2000);
        Looping.until(() -> mCollapsed.mForecast == null);

        mExpanded.get().onBackPressed();
        // A second of frames gives the collapse time to finish before the checks.
        Screen.frames(mView, 1000);
        assertTrue(mExpanded.get().isFinishing());
        assertEquals(View.VISIBLE, mCollapsed.getVisibility());
        // The collapsed animation goes on from where the expanded one stopped.
        assertEquals(current().getAnimationTime(), mCollapsed.mCurrentWeatherLayout.getAnimationTime());
        // The expanded activity is destroyed and the host resumed, then the test waits for a
        // loaded forecast before expanding a second time.
        mExpanded.pause().stop().destroy();
        mHost.restart().resume();
        Looping.until(() -> mCollapsed.mLoaded && mCollapsed.mForecast != null);

        expand();
        // userLeaving is the second way to collapse, checked the same way as back.
        mExpanded.userLeaving();
        Screen.frames(mView, 1000);
        assertTrue(mExpanded.get().isFinishing());
        assertEquals(View.VISIBLE, mCollapsed.getVisibility());
    }
}
