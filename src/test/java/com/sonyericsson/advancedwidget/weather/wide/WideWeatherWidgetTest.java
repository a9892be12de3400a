/*
 * Hosts the weather widget in a Robolectric WeatherWidget activity and checks what its collapsed
 * view shows and what it writes to its settings and forecast files. Each test gets a fresh random
 * widget id, writes the settings for that id, builds the host with host(), and waits with Looping
 * until the view or the cache reaches the expected state. Expected temperatures come from a
 * separate WeatherBroker query, so the assertions follow whatever the service returns. The retry
 * test stops and restarts the service rule between hosts, and destroys each host before building
 * the next one.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;
import com.sonyericsson.advancedwidget.weather.Looping;
import com.sonyericsson.advancedwidget.weather.StandIn;
import com.sonyericsson.advancedwidget.weather.Screen;
import com.sonyericsson.advancedwidget.weather.WeatherWidget;
import com.sonyericsson.advancedwidget.weather.forecast.CurrentCondition;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherBroker;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;
import com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.utils.LocalTime;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.Recreatable;

import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The wide widget hosted by WeatherWidget as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class WideWeatherWidgetTest {
    /** Singapore: warm all year, so every code it gets has an animation. */
    private static final String SINGAPORE = "cityId:1062";

    @Rule
    public final StandIn mService = new StandIn();

    private Context mContext;
    /**
     * Settings and forecast files are looked up by this id through Utils, so a new random id per
     * test keeps the tests' files apart.
     */
    private UUID mId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mId = UUID.randomUUID();
    }

    /**
     * setup() creates, starts and resumes the host; a widget with no saved config gets customize()
     * when the bundle is given and configure() otherwise.
     */
    private ActivityController<WeatherWidget> host(Bundle customization) {
        Intent intent = new Intent(mContext, WeatherWidget.class);
        intent.putExtra(WidgetTestActivity.EXTRA_WIDGET_ID, mId.toString());
        if (customization != null) {
            intent.putExtra(WidgetTestActivity.EXTRA_CUSTOMIZE, customization);
        }
        return Robolectric.buildActivity(WeatherWidget.class, intent).setup();
    }

    static WideWeatherCollapsedView widget(Activity host) {
        // Searches the whole decor view, since the host wraps the widget's content in its own
        // FrameLayout.
        return Screen.find(host.getWindow().getDecorView(), WideWeatherCollapsedView.class);
    }

    static String label(WideWeatherCollapsedView view, String id) {
        // The id must name a WeatherLabel in the current-weather layout, because the cast is
        // unchecked.
        return ((WeatherLabel)view.mCurrentWeatherLayout.findById(id)).getText();
    }

    static void tap(View view) {
        // Taps the centre: for a 400 by 80 view, x is 200 and y is 40, with the up coming 10 ms
        // after the down.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private SharedPreferences settings() {
        return Utils.getSettingsSharedPreference(mContext, mId);
    }

    private void setLocation(String cityId, String unit, String interval) {
        // commit() writes synchronously, so the widget sees these values as soon as it starts; the
        // interval is milliseconds as text, so "3000" is three seconds and "1800000" is 30
        // minutes.
        settings().edit().putString("cityId", cityId).putString("city", "Singapore / Singapore")
                .putString("unitFormat", unit).putString("updateInterval", interval).commit();
    }

    /** The current weather the service gives for the city, in the unit. */
    private static CurrentCondition serviceNow(String cityId, int unit) throws Exception {
        // A fresh broker in the same unit as the widget gives the values that the widget should
        // show.
        WeatherBroker broker = new WeatherBroker();
        broker.setUnitFormat(unit);
        return broker.getWeatherdata(cityId).getWeatherCurrentCondition();
    }

    @Test
    public void withoutALocationItShowsSetupAndATapOpensLocationSetup() {
        // No settings were written, so the widget starts without a location.
        WeatherWidget host = host(null).get();
        Looping.advance(1000);
        WideWeatherCollapsedView view = widget(host);
        assertEquals("Tap to set up", view.mCurrentWeatherLayout.getBottomLeftLabel().getText());
        assertEquals("WEATHER", label(view, "City"));
        assertTrue(view.mCurrentWeatherLayout.findById("ConditionAnimation") instanceof Recreatable);

        // With no location set, a tap should start LocationActivity for this widget's id.
        tap(view);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mId.toString(), started.getStringExtra("WidgetId"));
    }

    @Test
    public void aCustomizeBundleSeedsTheLocation() {
        Bundle customization = new Bundle();
        // The bundle uses lowercase keys, and the stored id is expected to carry the lowercase
        // "cityid:" prefix.
        customization.putString("cityid", "1062");
        customization.putString("cityname", "Singapore");
        WeatherWidget host = host(customization).get();
        Looping.until(() -> settings().getString("cityId", null) != null);
        assertEquals("cityid:1062", settings().getString("cityId", null));
        // The city label is read only after the forecast carries a city; the extra advance lets
        // the label catch up.
        Looping.until(() -> widget(host).mForecast != null && widget(host).mForecast.getCity() != null);
        Looping.advance(1000);
        assertEquals("SINGAPORE", label(widget(host), "City"));
    }

    @Test
    public void withALocationItShowsTheWeatherAndUpdatesAfterTheInterval() throws Exception {
        // An interval of three seconds, as the widget reads it from the settings file.
        setLocation(SINGAPORE, "fahrenheit", "3000");
        WeatherWidget host = host(null).get();
        WideWeatherCollapsedView view = widget(host);
        // The null and length checks cover a layout or label that is not yet built or filled.
        Looping.until(() -> view.mCurrentWeatherLayout != null && label(view, "Degree") != null
                && label(view, "Degree").length() > 0);
        // The "fahrenheit" setting corresponds to UNIT_FORMAT_IMPERIAL.
        CurrentCondition now = serviceNow(SINGAPORE, WeatherBroker.UNIT_FORMAT_IMPERIAL);
        // A temperature of 88 must show as "88°".
        assertEquals(now.getTemperature() + "\u00b0", label(view, "Degree"));
        assertEquals("SINGAPORE", label(view, "City"));
        assertEquals(now.getWeatherType(), view.mCurrentWeatherLayout.mAnimatedCondition);
        assertNotNull(view.mCurrentWeatherLayout.findById("ConditionAnimation"));
        assertTrue(view.mTimeLabel.isVisible());
        assertEquals(Utils.getTimeText(mContext, LocalTime.getCalendar(8f)), view.mTimeLabel.getText());

        // The forecast reads the interval against the wall clock.
        SharedPreferences cache = Utils.getForecastSharedPreference(mContext, mId);
        // Keeps the first stamp, so the wait below can see it replaced.
        String updated = cache.getString(WeatherForecast.KEY_LAST_UPDATE, null);
        // Advancing the looper does not move the wall clock, so the test sleeps 3100 ms, just past
        // the 3000 ms interval, before letting the scheduled update run.
        Thread.sleep(3100);
        Looping.advance(2000);
        Looping.until(() -> !updated.equals(cache.getString(WeatherForecast.KEY_LAST_UPDATE, null)));
    }

    @Test
    public void aFailingServiceShowsTheStatusAndIsRetried() throws Exception {
        setLocation(SINGAPORE, "celsius", "1800000");
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network info, the widget sees no connection; the saved info is put back
        // for the next host.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<WeatherWidget> offline = host(null);
        WideWeatherCollapsedView view = widget(offline.get());
        Looping.until(() -> view.mNetworkErrorStatus.isVisible());
        assertEquals("No connection", view.mNetworkErrorStatus.getText());
        // Each host is destroyed before the next so that only one widget with this id is
        // registered at a time.
        offline.pause().stop().destroy();
        shadowOf(cm).setActiveNetworkInfo(network);
        ActivityController<WeatherWidget> online = host(null);
        WideWeatherCollapsedView fetching = widget(online.get());
        // A setupState of 2 with a forecast that is not updating counts as a finished first fetch.
        Looping.until(() -> settings().getInt("setupState", 0) == 2 && fetching.mForecast != null
                && !fetching.mForecast.isUpdating());
        online.pause().stop().destroy();

        // Weather fetched three hours ago and an interval of 30 minutes; the service is down at
        // first, and up again before the first retry.
        SharedPreferences cache = Utils.getForecastSharedPreference(mContext, mId);
        String fetched = cache.getString(WeatherForecast.KEY_LAST_UPDATE, null);
        // 3 times 3,600,000 is 10,800,000 ms back, well past the 30-minute interval, so the next
        // host must fetch.
        String threeHoursAgo = Long.toString(System.currentTimeMillis() - 3 * 3600000L);
        cache.edit().putString(WeatherForecast.KEY_LAST_UPDATE, threeHoursAgo).commit();
        mService.stop();
        ActivityController<WeatherWidget> retrying = host(null);
        WideWeatherCollapsedView view2 = widget(retrying.get());
        // Waits for at least one failed attempt before the service comes back, so the later retry
        // is the one that succeeds.
        Looping.until(() -> view2.mNbrNetworkRetries >= 1);
        mService.restart();
        Looping.advance(3000);
        Looping.until(() -> !threeHoursAgo.equals(cache.getString(WeatherForecast.KEY_LAST_UPDATE, null)));
        // The new stamp must differ from the first fetch as well as from the faked one.
        assertNotEquals(fetched, cache.getString(WeatherForecast.KEY_LAST_UPDATE, null));
        assertFalse(view2.mNetworkErrorStatus.isVisible());
        retrying.pause().stop().destroy();

        // With the service down through all retries, the widget tells how old its weather is.
        cache.edit().putString(WeatherForecast.KEY_LAST_UPDATE, threeHoursAgo).commit();
        // This time the service stays down for every attempt.
        mService.stop();
        WideWeatherCollapsedView stale = widget(host(null).get());
        // 20 seconds of looper time lets all retries run out.
        Looping.advance(20000);
        Looping.until(() -> stale.mNetworkErrorStatus.isVisible());
        assertEquals(3, stale.mNbrNetworkRetries);
        // The age is counted from the faked stamp, so it reads three hours.
        assertEquals("Updated 3 hours ago", stale.mNetworkErrorStatus.getText());
        assertEquals(WeatherForecast.STATE_ERROR, stale.mForecast.getState());
    }

    @Test
    public void aSettingsChangeReloadsTheWidget() throws Exception {
        setLocation(SINGAPORE, "celsius", "1800000");
        WeatherWidget host = host(null).get();
        WideWeatherCollapsedView view = widget(host);
        // The Celsius text is taken before the unit changes.
        String celsius = serviceNow(SINGAPORE, WeatherBroker.UNIT_FORMAT_METRIC).getTemperature() + "\u00b0";
        Looping.until(() -> view.mCurrentWeatherLayout != null && celsius.equals(label(view, "Degree")));

        Intent intent = new Intent(mContext, MainConfigurationActivity.class);
        intent.putExtra("WidgetId", mId.toString());
        MainConfigurationActivity settingsScreen = Robolectric
                .buildActivity(MainConfigurationActivity.class, intent).setup().get();
        // Calls the preference's listener directly, as a user's pick of fahrenheit would.
        Preference unit = settingsScreen.findPreference("unitFormatUi");
        unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "fahrenheit");
        String fahrenheit = serviceNow(SINGAPORE, WeatherBroker.UNIT_FORMAT_IMPERIAL).getTemperature() + "\u00b0";
        // If both units gave the same text, the final wait would pass without any reload.
        assertNotEquals(celsius, fahrenheit);
        Looping.until(() -> view.mCurrentWeatherLayout != null && fahrenheit.equals(label(view, "Degree")));
    }
}
