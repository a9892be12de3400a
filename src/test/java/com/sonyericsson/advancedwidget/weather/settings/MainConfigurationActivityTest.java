/*
 * Tests MainConfigurationActivity, the preference screen for one widget, against that widget's
 * settings file, which the tests read and write through Utils under a random id. The screen's rows
 * show the stored values or their defaults. A change goes through the row's change listener, is
 * written to the file together with a settingsChanged flag, and reaches a Settings object for the
 * same id through its listener. Rows that need the network follow connectivity broadcasts. The
 * location row opens LocationActivity, and the choice saved there updates the row's summary in the
 * screen that is still open.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.sonyericsson.advancedwidget.weather.Looping;
import com.sonyericsson.advancedwidget.weather.utils.Utils;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MainConfigurationActivityTest {
    private Context mContext;
    private UUID mId;
    /**
     * The listener is kept in a field rather than a local so the anonymous object stays reachable
     * for the whole test.
     */
    private Settings.SettingsListener mListener;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mId = UUID.randomUUID();
    }

    /** As the widget starts it: with the widget id as the "WidgetId" extra. */
    private MainConfigurationActivity open() {
        Intent intent = new Intent(mContext, MainConfigurationActivity.class);
        intent.putExtra("WidgetId", mId.toString());
        // setup() runs the lifecycle up to resumed, so the preferences are bound by the time
        // findPreference is called.
        return Robolectric.buildActivity(MainConfigurationActivity.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        return Utils.getSettingsSharedPreference(mContext, mId);
    }

    @Test
    public void showsTheStoredSettingsOrTheDefaults() {
        MainConfigurationActivity defaults = open();
        // With an empty file each row shows its default: no location, Celsius, one hour (3600000
        // ms) and RealFeel off.
        assertEquals("Tap to set up location", defaults.findPreference("locationUi").getSummary());
        ListPreference unit = (ListPreference)defaults.findPreference("unitFormatUi");
        assertEquals("celsius", unit.getValue());
        assertEquals("Celsius", unit.getSummary());
        ListPreference interval = (ListPreference)defaults.findPreference("updateIntervalUi");
        assertEquals("3600000", interval.getValue());
        assertEquals("1 hour", interval.getSummary());
        assertFalse(((CheckBoxPreference)defaults.findPreference("showRealFeelUi")).isChecked());

        // Values written straight to the file are what the next open shows; 7200000 ms reads as "2
        // hours".
        prefs().edit().putString("city", "Oslo / Norway").putString("cityId", "cityId:1046")
                .putString("unitFormat", "fahrenheit").putString("updateInterval", "7200000")
                .putBoolean("showRealFeel", true).commit();
        MainConfigurationActivity stored = open();
        assertEquals("Oslo / Norway", stored.findPreference("locationUi").getSummary());
        assertEquals("Fahrenheit", stored.findPreference("unitFormatUi").getSummary());
        assertEquals("2 hours", stored.findPreference("updateIntervalUi").getSummary());
        CheckBoxPreference realFeel = (CheckBoxPreference)stored.findPreference("showRealFeelUi");
        assertTrue(realFeel.isChecked());
        assertEquals("RealFeel\u00ae", realFeel.getTitle());

        // A city name without a city id or coordinates is no location.
        prefs().edit().remove("cityId").commit();
        assertEquals("Tap to set up location", open().findPreference("locationUi").getSummary());
    }

    private static void change(Preference preference, Object value) {
        // Calls the listener that the activity set on the row, the step a user's choice triggers,
        // without going through the row's dialog.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void eachChangeIsSavedAndReachesTheWidget() {
        // A one-element array lets the anonymous class set a flag that the test's lambdas then
        // read.
        final boolean[] changed = new boolean[1];
        // Settings holds its listener weakly; the widget view that listens is held by its host.
        mListener = new Settings.SettingsListener() {
            public void onSettingsLoaded() {
            }

            public void onSettingsChanged() {
                changed[0] = true;
            }
        };
        Settings widgetSettings = new Settings(mId, mContext, mListener);
        widgetSettings.init();
        widgetSettings.registerListeners();
        // The activity opens only after the widget-side Settings reports isLoaded, so its listener
        // is in place for the change below.
        Looping.until(widgetSettings::isLoaded);

        MainConfigurationActivity activity = open();
        Preference unit = activity.findPreference("unitFormatUi");
        change(unit, "fahrenheit");
        // The summary follows at once, while the file gets both the new value and the
        // settingsChanged flag.
        assertEquals("Fahrenheit", unit.getSummary());
        assertEquals("fahrenheit", prefs().getString("unitFormat", null));
        assertTrue(prefs().getBoolean("settingsChanged", false));
        // The Settings object for the same id picks up the new unit through its listener.
        Looping.until(() -> changed[0]);
        assertEquals("fahrenheit", widgetSettings.getTemperatureUnit());

        Preference interval = activity.findPreference("updateIntervalUi");
        // 21600000 ms is six hours.
        change(interval, "21600000");
        assertEquals("6 hours", interval.getSummary());
        assertEquals("21600000", prefs().getString("updateInterval", null));

        change(activity.findPreference("showRealFeelUi"), Boolean.TRUE);
        assertTrue(prefs().getBoolean("showRealFeel", false));
        // The flag is cleared after the change so the wait needs a later notification, which must
        // carry both the RealFeel flag and the interval changed before it.
        changed[0] = false;
        Looping.until(() -> changed[0]);
        assertTrue(widgetSettings.getShowRealFeel());
        assertEquals("21600000", widgetSettings.getUpdateInterval());
    }

    @Test
    public void locationAndUnitAreDisabledWhileThereIsNoNetwork() {
        MainConfigurationActivity activity = open();
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be put back after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity broadcast is what the screen follows; clearing the active network alone
        // changes no row.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The condition holds at once, so the call only gives the queued broadcast its turn before
        // the asserts.
        Looping.until(() -> true);
        assertFalse(activity.findPreference("locationUi").isEnabled());
        assertFalse(activity.findPreference("unitFormatUi").isEnabled());
        // The interval row needs no network and stays enabled.
        assertTrue(activity.findPreference("updateIntervalUi").isEnabled());

        shadowOf(cm).setActiveNetworkInfo(network);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Looping.until(() -> true);
        assertTrue(activity.findPreference("locationUi").isEnabled());
        assertTrue(activity.findPreference("unitFormatUi").isEnabled());
    }

    @Test
    public void theLocationRowOpensLocationSetupAndFollowsTheLocationSavedThere() {
        MainConfigurationActivity activity = open();
        Preference location = activity.findPreference("locationUi");
        // The click listener starts LocationActivity for this widget's id.
        location.getOnPreferenceClickListener().onPreferenceClick(location);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mId.toString(), started.getStringExtra("WidgetId"));

        // A city picked from the recent list there becomes the summary here. With no location
        // provider the recent city is the first row.
        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Plants one recent city in LocationActivity's recent-city file, version 1 with slot 0
        // filled, so the list has a row to pick without a search.
        mContext.getSharedPreferences(LocationActivity.class.getName() + ":RecentCity", 0).edit()
                .putInt("version", 1).putString("recentId0", "cityId:1046")
                .putString("recentName0", "Oslo / Norway").putLong("recentTimestamp0", 1L).commit();
        // The setup screen is built from the very intent the row started, so it carries the same
        // WidgetId.
        LocationActivity setup = Robolectric.buildActivity(LocationActivity.class, started).setup().get();
        setup.getListView().performItemClick(null, 0, 0);
        assertTrue(setup.isFinishing());
        assertEquals("cityId:1046", prefs().getString("cityId", null));
        // The summary of the row in the first screen, which is still open, follows the city saved
        // by the second screen.
        assertEquals("Oslo / Norway", location.getSummary());
    }
}
