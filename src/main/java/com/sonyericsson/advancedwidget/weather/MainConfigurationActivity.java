/*
 * Edits one widget's weather settings: location, temperature unit, update interval and the
 * RealFeel flag. They live in a SharedPreferences file whose name arrives as the
 * INTENT_SHARED_PREFERENCES extra. loadPreferences reads the stored values, fills in defaults,
 * pushes them into the preference UI and registers this activity for change callbacks. It runs
 * from onCreate and again from onNewIntent, so one instance can switch to another widget's file.
 * User edits arrive in onPreferenceChange, which writes the new value plus a settingsChanged flag
 * back to that file. Location is edited in LocationActivity, and any later change to the stored
 * city key reaches onSharedPreferenceChanged, which refreshes the location summary.
 */
package com.sonyericsson.advancedwidget.weather;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;
import com.sonyericsson.advancedwidget.weather.settings.Settings;
import com.sonyericsson.bidi.BidiUtils;

/**
 * Setup activity.
 */
public class MainConfigurationActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The shared preferences custom intent extra. Send with the intent to start activity.
     */
    public static final String INTENT_SHARED_PREFERENCES = "SharedPreferences";

    /**
     * Keys used only to look up the preferences with findPreference; the values themselves are
     * stored in mSharedPreferences under different keys such as "city" and "unitFormat".
     */
    private static final String PREFERENCE_UI_KEY_LOCATION = "locationUi";

    private static final String PREFERENCE_UI_KEY_FORMAT = "unitFormatUi";

    private static final String PREFERENCE_UI_KEY_UPDATE_INTERVAL = "updateIntervalUi";

    private static final String PREFERENCE_UI_KEY_REALFEEL = "showRealFeelUi";

    /**
     * Settings file of the widget being edited, reopened by each loadPreferences call; this
     * activity listens only to the file that is current.
     */
    private SharedPreferences mSharedPreferences;

    private ListPreference mFormatPreference;

    private ListPreference mUpdatePreference;

    private Preference mLocationPreference;

    private CheckBoxPreference mRealFeelPreference;

    /**
     * Cached copies of the current settings, kept in step with every write in onPreferenceChange
     * and written out in onSaveInstanceState.
     */
    private String mCity;

    private String mFormatValue;

    private String mUpdateIntevalValue;

    private Boolean mShowRealFeelValue;

    /**
     * Name of the settings file, read from the current intent and forwarded to LocationActivity so
     * both screens edit the same file; null when the extra is missing.
     */
    private String mWidgetSharedPreferencesId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView and the preference inflation so that the views
        // built afterwards are created with it.
        setTheme(R.style.ApplicationTheme);
        getActionBar().setHomeButtonEnabled(false);
        setContentView(R.layout.setup);

        // Preferences must be inflated before the findPreference lookups below, which would
        // otherwise return null.
        addPreferencesFromResource(R.xml.weater_preference);

        mLocationPreference = findPreference(PREFERENCE_UI_KEY_LOCATION);
        mFormatPreference = (ListPreference)findPreference(PREFERENCE_UI_KEY_FORMAT);
        mUpdatePreference = (ListPreference)findPreference(PREFERENCE_UI_KEY_UPDATE_INTERVAL);
        mRealFeelPreference = (CheckBoxPreference)findPreference(PREFERENCE_UI_KEY_REALFEEL);

        loadPreferences();
    }

    /**
     * Can run more than once: the listener is removed from any previously opened file first, so
     * callbacks come only from the file now shown.
     */
    private void loadPreferences() {
        mWidgetSharedPreferencesId = getIntent().getStringExtra(INTENT_SHARED_PREFERENCES);
        if (mSharedPreferences != null) {
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        mSharedPreferences = getSharedPreferences(mWidgetSharedPreferencesId,
                MODE_MULTI_PROCESS);

        mCity = mSharedPreferences.getString(Settings.KEY_CITY, null);
        String cityId = mSharedPreferences.getString(Settings.KEY_CITYID, null);
        String latitude = mSharedPreferences.getString(Settings.KEY_LATITUDE, null);
        String longitude = mSharedPreferences.getString(Settings.KEY_LONGITUDE,
                null);

        // A city name alone does not count as a configured location; it also needs a cityId or
        // both coordinates. For example, a stored city with null cityId and null latitude is
        // discarded, and the summary shows the setup prompt.
        if (cityId == null && (latitude == null || longitude == null)) {
            mCity = null;
        }
        setupLocation(mCity);

        mFormatValue = mSharedPreferences.getString(Settings.KEY_UNIT_FORMAT, null);
        // With no stored unit, the resource default is used; setupFormat then treats anything
        // other than "fahrenheit" as Celsius.
        if (mFormatValue == null) {
            mFormatValue = getString(R.string.defaultTempUnit);
        }
        setupFormat(mFormatValue);

        // Defaults to 3600000 ms, one hour, which matches the second entry offered by
        // setupUpdateInterval.
        mUpdateIntevalValue = mSharedPreferences.getString(
                Settings.KEY_UPDATE_INTERVAL,
                Integer.toString(3600000));

        setupUpdateInterval(mUpdateIntevalValue);

        mShowRealFeelValue = mSharedPreferences.getBoolean(Settings.KEY_SHOW_REALFEEL,
                false);

        setUpRealFeel(mShowRealFeelValue);

        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * setIntent must come first: without it, getIntent inside loadPreferences would still return
     * the original intent and reload the old widget's file.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        loadPreferences();
    }

    /**
     * Cancels any open list dialog of the unit or interval preference before pausing, so a dialog
     * is never left showing while the activity is paused.
     */
    @Override
    protected void onPause() {
        if (mFormatPreference != null) {
            Dialog dialog = mFormatPreference.getDialog();
            if (dialog != null) {
                dialog.cancel();
            }
        }
        if (mUpdatePreference != null) {
            Dialog dialog = mUpdatePreference.getDialog();
            if (dialog != null) {
                dialog.cancel();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * The click opens LocationActivity for the widget whose id ends the file name, and keeps that
     * screen out of the recent-apps list.
     */
    private void setupLocation(String city) {
        mLocationPreference.setSummary(city != null ? city
                : getString(R.string.tap_to_setup_location));
        mLocationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MainConfigurationActivity.this, LocationActivity.class);
                intent.putExtra("WidgetId", mWidgetSharedPreferencesId.substring(
                        mWidgetSharedPreferencesId.lastIndexOf(':') + 1));
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Entries and values are parallel arrays, so the label at index i stores values[i]. Any start
     * value other than "fahrenheit", including null or an unknown string, selects Celsius.
     */
    private void setupFormat(String startValue) {
        CharSequence[] items = {
                getResources().getString(R.string.celsius),
                getResources().getString(R.string.fahrenheit),
        };
        CharSequence[] values = {
                Settings.VALUE_CELSIUS,
                Settings.VALUE_FAHRENHEIT,
        };
        mFormatPreference.setEntries(items);
        mFormatPreference.setEntryValues(values);

        if (Settings.VALUE_FAHRENHEIT.equals(startValue)) {
            mFormatPreference.setSummary(R.string.fahrenheit);
            mFormatPreference.setValue(Settings.VALUE_FAHRENHEIT);
        } else {
            mFormatPreference.setSummary(R.string.celsius);
            mFormatPreference.setValue(Settings.VALUE_CELSIUS);
        }
        mFormatPreference.setOnPreferenceChangeListener(this);
    }

    private void setupUpdateInterval(String startValue) {
        CharSequence[] items = {
                getResources().getString(R.string.update_interval_option_30min),
                getResources().getString(R.string.update_interval_option_hour),
                getResources().getString(R.string.update_interval_option_2hours),
                getResources().getString(R.string.update_interval_option_4hours),
                getResources().getString(R.string.update_interval_option_6hours),
                getResources().getString(R.string.update_interval_option_12hours),
        };
        // Update intervals in milliseconds.
        CharSequence[] values = {
                Integer.toString(1800000),
                Integer.toString(3600000),
                Integer.toString(7200000),
                Integer.toString(14400000),
                Integer.toString(21600000),
                Integer.toString(43200000),
        };
        mUpdatePreference.setEntries(items);
        mUpdatePreference.setEntryValues(values);

        // Finds the label for the stored interval; for example, "7200000" matches index 2 and
        // shows the two-hour text.
        CharSequence summary = null;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(startValue)) {
                summary = items[i];
                break;
            }
        }

        // An unknown stored value, such as "60000", falls back to the one-hour entry at index 1,
        // so the list always has a valid selection; the file itself is not rewritten here.
        if (summary == null) {
            summary = items[1];
            startValue = Integer.toString(3600000);
        }

        mUpdatePreference.setSummary(summary);
        mUpdatePreference.setValue(startValue);
        mUpdatePreference.setOnPreferenceChangeListener(this);
    }

    private void setUpRealFeel(boolean startvalue) {
        String title = "RealFeel\u00ae";
        // For right-to-left alphabets, as reported by BidiUtils, the ® sign is placed before the
        // word instead of after it.
        if (BidiUtils.isRtlAlphabet(this)) {
            title = "\u00aeRealFeel";
        }
        mRealFeelPreference.setTitle(title);
        mRealFeelPreference.setChecked(startvalue);
        mRealFeelPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Always returns true, letting the preference accept the new value. Each branch also writes
     * the value to the widget's file under its storage key and sets settingsChanged to true.
     */
    @Override
    public boolean onPreferenceChange(Preference preference,
            Object newValue) {
        if (preference.equals(mFormatPreference)) {
            // A value outside the two known strings leaves mFormatValue unchanged, but the
            // previous value is still written back along with settingsChanged.
            if (newValue.equals(Settings.VALUE_CELSIUS)) {
                mFormatPreference.setSummary(R.string.celsius);
                mFormatValue = (String)newValue;
            } else if (newValue.equals(Settings.VALUE_FAHRENHEIT)) {
                mFormatPreference.setSummary(R.string.fahrenheit);
                mFormatValue = (String)newValue;
            }
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(Settings.KEY_UNIT_FORMAT, mFormatValue);
            editor.putBoolean(Settings.KEY_SETTINGS_CHANGED, true);
            editor.apply();
        } else if (preference.equals(mUpdatePreference)) {
            CharSequence[] values = mUpdatePreference.getEntryValues();
            CharSequence[] items = mUpdatePreference.getEntries();
            // The summary follows the chosen entry by index in the parallel arrays; if nothing
            // matches, the old summary stays, but the new value is still stored.
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(newValue)) {
                    mUpdatePreference.setSummary(items[i]);
                    break;
                }
            }
            mUpdateIntevalValue = (String)newValue;
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(Settings.KEY_UPDATE_INTERVAL, mUpdateIntevalValue);
            editor.putBoolean(Settings.KEY_SETTINGS_CHANGED, true);
            editor.apply();
            return true;
        } else if (preference.equals(mRealFeelPreference) && newValue instanceof Boolean) {
            mShowRealFeelValue = (Boolean)newValue;
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(Settings.KEY_SHOW_REALFEEL, mShowRealFeelValue);
            editor.putBoolean(Settings.KEY_SETTINGS_CHANGED, true);
            editor.apply();
        }
        return true;
    }

    /**
     * Saves the cached values to the state bundle; the RealFeel flag is stored as the string
     * "true" or "false".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("unitFormatValue", mFormatValue);
        outState.putString("updateIntervalValue", mUpdateIntevalValue);
        outState.putString("showRealFeelValue",
                Boolean.toString(mShowRealFeelValue));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only the city key is handled, and a null city restores the setup prompt; every other
        // key, including those this activity writes itself, is ignored.
        if (key.equals(Settings.KEY_CITY)) {
            String city = sharedPreferences.getString(key, null);
            mLocationPreference.setSummary(city != null ? city
                    : getString(R.string.tap_to_setup_location));
        }

    }
}
