/*
 * Tests TallWeatherWidgetView as WeatherWidget hosts it on a 2 x 3 span, with StandIn serving the
 * weather. The tests write the location and unit into the settings file the view shares with the
 * settings screens, then start the host. They drive the view by advancing its frames with
 * Screen.frames and by dispatching touch-up and key events. Results are read from the view's
 * texts, from private fields reached through Screen.field, and from the activities the host was
 * asked to start. Without a location the view offers setup; with one it shows the current weather,
 * the forecast days and links to settings and the forecast page.
 */
package com.sonyericsson.advancedwidget.weather.tall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;
import com.sonyericsson.advancedwidget.weather.Looping;
import com.sonyericsson.advancedwidget.weather.StandIn;
import com.sonyericsson.advancedwidget.weather.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.Screen;
import com.sonyericsson.advancedwidget.weather.TallWeatherWidget;
import com.sonyericsson.advancedwidget.weather.WeatherWidget;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherBroker;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;

import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The tall widget hosted by WeatherWidget as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class TallWeatherWidgetTest {
    @Rule
    public final StandIn mService = new StandIn();

    private Context mContext;
    private UUID mId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mId = UUID.randomUUID();
    }

    /** The file that the tall view and the settings screens share for this widget. */
    private SharedPreferences settings() {
        // The name is the settings activity's canonical name, a colon and the widget id: the same
        // name the settings intent passes as its SharedPreferences extra, which the last test
        // checks.
        return mContext.getSharedPreferences(MainConfigurationActivity.class.getCanonicalName() + ":" + mId,
                Context.MODE_MULTI_PROCESS);
    }

    private WeatherWidget host() {
        Intent intent = new Intent(mContext, WeatherWidget.class);
        intent.putExtra(WidgetTestActivity.EXTRA_WIDGET, TallWeatherWidget.class.getName());
        intent.putExtra(WidgetTestActivity.EXTRA_WIDGET_ID, mId.toString());
        intent.putExtra(WidgetTestActivity.EXTRA_SPAN, new int[] {2, 3});
        return Robolectric.buildActivity(WeatherWidget.class, intent).setup().get();
    }

    private static TallWeatherWidgetView view(WeatherWidget host) {
        // The view is searched for anywhere in the host's decor view rather than taken from a
        // fixed child position.
        return Screen.find(host.getWindow().getDecorView(), TallWeatherWidgetView.class);
    }

    private static void tapUp(TallWeatherWidgetView view, float x, float y) {
        // A lone ACTION_UP, with no down before it, is enough for the view to act on a tap at that
        // point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Shows the forecast once loaded, with a location set before the widget starts. */
    private TallWeatherWidgetView weather() {
        // The location is written before host() is called so that the widget starts with it.
        settings().edit().putString("cityId", "cityId:1065").putString("city", "Stockholm / Sweden")
                .putString("unitFormat", "celsius").commit();
        TallWeatherWidgetView view = view(host());
        // At most 300 rounds of Screen.frames(view, 50), 300 x 50 = 15000 in the frames' time
        // units, stopping as soon as the city name shows.
        for (int i = 0; i < 300 && !Screen.texts(view).contains("Stockholm"); i++) {
            Screen.frames(view, 50);
        }
        return view;
    }

    /** Taps the weather view above its front forecast, which fades over to the forecast view. */
    private static void showForecastView(TallWeatherWidgetView view) {
        tapUp(view, view.getWidth() / 2f, view.getHeight() * 0.2f);
        // 1500 of frame time lets the fade finish before the forecast background is checked.
        Screen.frames(view, 1500);
        assertTrue(((Component)Screen.field(view, "mForecastBackground")).isVisible());
    }

    @Test
    public void withoutALocationItShowsSetupAndATapOpensLocationSetup() {
        WeatherWidget host = host();
        TallWeatherWidgetView view = view(host);
        // 200 of frame time lets the view put up its setup texts.
        Screen.frames(view, 200);
        assertTrue(Screen.texts(view).contains("Welcome"));
        assertTrue(Screen.texts(view).contains("Tap to set up"));
        // A tap at the centre opens location setup, with the widget id passed as the WidgetId
        // extra.
        tapUp(view, view.getWidth() / 2f, view.getHeight() / 2f);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mId.toString(), started.getStringExtra("WidgetId"));
    }

    @Test
    public void withALocationItShowsTheWeatherTheForecastDaysAndTheAnimation() throws Exception {
        TallWeatherWidgetView view = weather();
        // The view's own forecast object, read from its private field.
        WeatherForecast forecast = Screen.field(view, "mForecast");
        WeatherBroker broker = new WeatherBroker();
        broker.setUnitFormat(WeatherBroker.UNIT_FORMAT_METRIC);
        // The same data fetched directly, in metric to match the stored Celsius unit, is the
        // reference for what the view shows.
        int temperature = broker.getWeatherdata("cityId:1065").getWeatherCurrentCondition().getTemperature();
        assertEquals(temperature, forecast.getCurrentTemperature());
        // Temperatures show as the number followed by a degree sign.
        assertTrue(Screen.texts(view).contains(temperature + "\u00b0"));
        assertTrue(Screen.texts(view).contains("Today"));
        // Children in mWeather show that the weather animation has been built.
        assertTrue(((Component)Screen.field(view, "mWeather")).getNbrChildren() > 0);

        showForecastView(view);
        // Days 1 to 3, the days after today, show their highs on the forecast view.
        for (int day = 1; day <= 3; day++) {
            assertTrue(Screen.texts(view).contains(forecast.getMaxTemperature(day) + "\u00b0"));
        }
    }

    @Test
    public void aFailingServiceShowsUpdateFailed() {
        // The service is stopped before the widget starts, so every fetch fails.
        mService.stop();
        TallWeatherWidgetView view = weather();
        // Retries after 4, 8 and 16 seconds come first.
        Screen.frames(view, 30000);
        // Retries at 4, 8 and 16 seconds add up to 28 seconds, which fits in the 30000 advanced
        // above, so the failure text is expected next.
        Looping.until(() -> Screen.texts(view).contains("Update failed"));
    }

    @Test
    public void theForecastViewOpensSettingsAndTheForecastPage() {
        TallWeatherWidgetView view = weather();
        showForecastView(view);
        Container content = Screen.field(view, "mContent");
        Component settingsIcon = ((Container)Screen.field(view, "mForecastBackground")).findById("Settings");
        // The icon's coordinates lie inside mContent, so the content's offset is added to reach
        // view coordinates.
        tapUp(view, content.getX() + settingsIcon.getX(0.5f), content.getY() + settingsIcon.getY(0.5f));
        Intent settings = shadowOf((Activity)view.getContext()).getNextStartedActivity();
        assertEquals(MainConfigurationActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent names this widget's shared preferences file, the same name
        // settings() opens.
        assertEquals(MainConfigurationActivity.class.getCanonicalName() + ":" + mId,
                settings.getStringExtra("SharedPreferences"));

        // metric=1 follows from the Celsius unit stored in weather(), and 1065 is the stored city
        // id.
        String page = mService.getUrlHost() + "/pages/forecast.aspx?cityid=1065&metric=1";
        Component logo = ((Container)Screen.field(view, "mForecastBackground")).findById("AccuWeatherLogo");
        // The horizontal centre of the view, at the logo's height.
        tapUp(view, view.getWidth() / 2f, content.getY() + logo.getY(0.5f));
        Intent tapped = shadowOf((Activity)view.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tapped.getAction());
        assertEquals(page, tapped.getDataString());

        // DPAD_CENTER on the forecast view opens the same page as tapping the logo.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(page, shadowOf((Activity)view.getContext()).getNextStartedActivity().getDataString());
    }
}
