/*
 * Tests WeatherForecast's fetch-and-cache cycle and its update timing under Robolectric, with
 * StandIn serving the weather. setUp writes a Stockholm location, Celsius and a 30-minute update
 * interval into the settings preferences of a random widget id. A forecast then either fetches
 * through updateWeather or reads the cache through loadCachedWeather, while the Events listener
 * records which callback ended the run and Looping.until waits for it. The timing cases plant a
 * last-update time and state in the forecast preferences before loading the cache, then read
 * isUpdateNeeded and isUpdateAllowed.
 */
package com.sonyericsson.advancedwidget.weather.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sonyericsson.advancedwidget.weather.Looping;
import com.sonyericsson.advancedwidget.weather.StandIn;
import com.sonyericsson.advancedwidget.weather.utils.Utils;

import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class WeatherForecastTest {
    /**
     * Milliseconds in a minute; both the interval setting and the planted update times are in
     * milliseconds.
     */
    private static final long MINUTE = 60000L;

    @Rule
    public final StandIn mService = new StandIn();

    private Context mContext;
    /**
     * A fresh random id gives each test its own settings and forecast preference files.
     */
    private UUID mId;

    /** Records which listener callbacks came. */
    static class Events implements WeatherForecast.WeatherListener {
        /**
         * The flags are volatile so that a write made by whichever thread runs the callback is
         * seen by the polling lambdas.
         */
        volatile boolean finished, failed, networkError;

        public void onWeatherUpdating(WeatherForecast f, boolean cached) {
        }

        public void onWeatherUpdatingAsync(WeatherForecast f, boolean cached) {
        }

        public void onWeatherUpdateFinished(WeatherForecast f, boolean cached) {
            finished = true;
        }

        public void onWeatherUpdateFailed(WeatherForecast f, boolean cached) {
            failed = true;
        }

        public void onWeatherNetworkError(WeatherForecast f, boolean cached) {
            networkError = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mId = UUID.randomUUID();
        // 30 * 60000 = 1800000 fits an int, and it is stored as the string "1800000".
        Utils.getSettingsSharedPreference(mContext, mId).edit().putString("cityId", "cityId:1065")
                .putString("city", "Stockholm / Sweden").putString("unitFormat", "celsius")
                .putString("updateInterval", Integer.toString(30 * (int)MINUTE)).commit();
    }

    private WeatherForecast loadCached(Events events) {
        WeatherForecast forecast = new WeatherForecast(mContext, mId, events);
        forecast.loadCachedWeather(null);
        // A missing cache ends in the failure callback, so the wait accepts failed as well as
        // finished.
        Looping.until(() -> events.finished || events.failed);
        return forecast;
    }

    @Test
    public void fetchedWeatherIsCachedForTheNextForecast() {
        Events events = new Events();
        WeatherForecast fetched = new WeatherForecast(mContext, mId, events);
        fetched.updateWeather();
        // Waiting on networkError too means a failed fetch ends the wait and is then reported by
        // the assert that follows, rather than stalling at the wait.
        Looping.until(() -> events.finished || events.networkError);
        assertTrue(events.finished);
        assertEquals("Stockholm", fetched.getCity());
        assertEquals(1f, fetched.getCurrentGmtOffset(), 0f);
        // The weather has just been fetched, so no update is due within the 30-minute interval.
        assertFalse(fetched.isUpdateNeeded());

        // A second forecast on the same id reads only the cache, so every value the fetch stored
        // must come back equal, the stored update time included.
        WeatherForecast cached = loadCached(new Events());
        assertEquals(fetched.getCurrentTemperature(), cached.getCurrentTemperature());
        assertEquals(fetched.getCurrentCondition(), cached.getCurrentCondition());
        for (int day = 0; day < 4; day++) {
            assertEquals(fetched.getCondition(day), cached.getCondition(day));
            assertEquals(fetched.getNighttimeCondition(day), cached.getNighttimeCondition(day));
            assertEquals(fetched.getMaxTemperature(day), cached.getMaxTemperature(day));
            assertEquals(fetched.getMinTemperature(day), cached.getMinTemperature(day));
        }
        assertEquals(fetched.getLastUpdateStored(), cached.getLastUpdateStored());
    }

    @Test
    public void anEmptyCacheFailsAndAStoppedServiceIsANetworkError() {
        Events empty = new Events();
        loadCached(empty);
        // With nothing fetched yet for this id, loading the cache reports failure.
        assertTrue(empty.failed);

        mService.stop();
        Events events = new Events();
        WeatherForecast forecast = new WeatherForecast(mContext, mId, events);
        forecast.updateWeather();
        // isUpdating is already true when updateWeather returns, before any callback, and it turns
        // false again once the network error arrives.
        assertTrue(forecast.isUpdating());
        Looping.until(() -> events.networkError || events.finished);
        assertTrue(events.networkError);
        assertFalse(forecast.isUpdating());
    }

    /**
     * Plants now minus ago, written as a string, as the last update time together with the given
     * state, then loads a fresh forecast from the cache so the checks see those values.
     */
    private WeatherForecast withLastUpdate(long ago, int state) {
        SharedPreferences.Editor editor = Utils.getForecastSharedPreference(mContext, mId).edit();
        editor.putString(WeatherForecast.KEY_LAST_UPDATE, Long.toString(System.currentTimeMillis() - ago));
        editor.putInt(WeatherForecast.KEY_LAST_STATE, state).commit();
        return loadCached(new Events());
    }

    @Test
    public void updateIsNeededOnceTheIntervalHasPassedAndAMinuteAfterAnError() {
        // 29 of the 30 minutes have gone: no update is needed, though a manual update is allowed.
        WeatherForecast recent = withLastUpdate(29 * MINUTE, WeatherForecast.STATE_SUCCESS);
        assertFalse(recent.isUpdateNeeded());
        assertTrue(recent.isUpdateAllowed());

        // 31 minutes is past the 30-minute interval.
        assertTrue(withLastUpdate(31 * MINUTE, WeatherForecast.STATE_SUCCESS).isUpdateNeeded());

        // After an error the 30-minute interval does not apply: two minutes after the failed
        // update one is needed, while at half a minute (MINUTE / 2 = 30000 ms) it is neither
        // needed nor allowed.
        assertTrue(withLastUpdate(2 * MINUTE, WeatherForecast.STATE_ERROR).isUpdateNeeded());
        WeatherForecast justFailed = withLastUpdate(MINUTE / 2, WeatherForecast.STATE_ERROR);
        assertFalse(justFailed.isUpdateNeeded());
        assertFalse(justFailed.isUpdateAllowed());

        // A clock set back behind the last update allows an update at once.
        WeatherForecast future = withLastUpdate(-10 * MINUTE, WeatherForecast.STATE_SUCCESS);
        // An ago of -10 minutes plants a last update ten minutes ahead of now.
        assertTrue(future.isUpdateNeeded());
        assertTrue(future.isUpdateAllowed());
    }
}
