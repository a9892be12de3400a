/*
 * Checks the settings activity against a per-widget preferences file named after the activity
 * class plus the widget id: it must show the stored city and the default unit, write a unit change
 * together with a changed flag, and open location setup for the same widget.
 */
package com.sonyericsson.advancedwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older settings screen, as the tall view starts it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MainConfigurationActivityTest {

    @Test
    public void itEditsTheWidgetsFileAndItsLocationRowOpensLocationSetup() {
        Context context = RuntimeEnvironment.getApplication();
        UUID id = UUID.randomUUID();
        // The part after the colon is the widget id, and the started location activity must get
        // the same id back as its WidgetId extra.
        String file = MainConfigurationActivity.class.getCanonicalName() + ":" + id;
        SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_MULTI_PROCESS);
        prefs.edit().putString("city", "Oslo / Norway").putString("cityId", "cityId:1046").commit();
        Intent intent = new Intent(context, MainConfigurationActivity.class);
        intent.putExtra("SharedPreferences", file);
        MainConfigurationActivity screen = Robolectric.buildActivity(MainConfigurationActivity.class, intent)
                .setup().get();
        assertNotNull(screen.getListView());
        Preference location = screen.findPreference("locationUi");
        assertEquals("Oslo / Norway", location.getSummary());
        // With no unitFormat stored, the unit row's summary is expected to read Celsius.
        assertEquals("Celsius", screen.findPreference("unitFormatUi").getSummary());

        Preference unit = screen.findPreference("unitFormatUi");
        // Calls the listener directly instead of driving the dialog, so what is tested is the
        // listener's write to the file.
        unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "fahrenheit");
        assertEquals("fahrenheit", prefs.getString("unitFormat", null));
        assertTrue(prefs.getBoolean("settingsChanged", false));

        // The click listener must start LocationActivity, which the shadow records instead of
        // launching.
        location.getOnPreferenceClickListener().onPreferenceClick(location);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id.toString(), started.getStringExtra("WidgetId"));
    }
}
