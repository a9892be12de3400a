/*
 * Shows and edits one widget's weather settings as a preference screen. loadPreferences takes the
 * widget id from the intent and opens that widget's shared preferences. It fills the location,
 * unit, update interval and RealFeel preferences from them and listens for writes. onNewIntent
 * repeats this for a newly delivered intent. Each change reaching onPreferenceChange is written
 * back with the settings-changed flag set and announced through Settings.notifySettingsChanged. A
 * connection-state manager, started in onResume and stopped in onPause, enables or disables the
 * location and unit choices as connectivity changes.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.ConnectionStateManager;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.bidi.BidiUtils;

import java.util.UUID;

/**
 * The Class MainConfigurationActivity.
 */
@SuppressWarnings("deprecation")
public class MainConfigurationActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener, ConnectionStateManager.AvailabilityListener {

    /**
     * Keys that locate the screen's preferences in the inflated XML; they differ from the Settings
     * keys under which values are stored in the widget's own shared preferences.
     */
    private static final String PREFERENCE_UI_KEY_LOCATION = "locationUi";

    private static final String PREFERENCE_UI_KEY_FORMAT = "unitFormatUi";

    private static final String PREFERENCE_UI_KEY_UPDATE_INTERVAL = "updateIntervalUi";

    private static final String PREFERENCE_UI_KEY_REALFEEL = "showRealFeelUi";

    /**
     * Contains the widget id for this configuration.
     */
    public static final String INTENT_EXTRA_WIDGETID = "WidgetId";

    private CheckBoxPreference mRealFeelPreference;

    private Preference mLocationPreference;

    private ListPreference mFormatPreference;

    private ListPreference mUpdatePreference;

    private SharedPreferences mSharedPreferences;

    /**
     * Current unit value, "celsius" or "fahrenheit", kept equal to what this screen last wrote to
     * mSharedPreferences.
     */
    private String mFormatValue;

    /**
     * Update interval in milliseconds as a decimal string, for example "3600000" for one hour.
     */
    private String mUpdateIntevalValue;

    /**
     * Widget whose settings are edited; stays null when the intent carries no widget id extra.
     */
    private UUID mWidgetId;

    /**
     * Starts true so the preferences stay enabled until the connection manager reports a different
     * state.
     */
    private boolean mIsConnectionAvailable = true;

    private ConnectionStateManager mConnectionStateManager;

    private Boolean mShowRealFeelValue;

    /**
     * City shown as the location summary, cleared when the stored location lacks both a city id
     * and a full coordinate pair.
     */
    private String mCity;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ApplicationTheme);
        getActionBar().setHomeButtonEnabled(false);
        // Inflates the preference hierarchy; it must come before the findPreference lookups below,
        // or they return null.
        addPreferencesFromResource(R.xml.weater_preference);
        mConnectionStateManager = new ConnectionStateManager(this, this);

        mLocationPreference = findPreference(PREFERENCE_UI_KEY_LOCATION);
        mFormatPreference = (ListPreference)findPreference(PREFERENCE_UI_KEY_FORMAT);
        mUpdatePreference = (ListPreference)findPreference(PREFERENCE_UI_KEY_UPDATE_INTERVAL);
        mRealFeelPreference = (CheckBoxPreference)findPreference(PREFERENCE_UI_KEY_REALFEEL);
        mConnectionStateManager = new ConnectionStateManager(this, this);
        loadPreferences();
    }

    /*
     * Reads the settings of the widget given in the intent and sets up the preferences.
     */
    private void loadPreferences() {
        // The extra is parsed as a UUID; a malformed string makes UUID.fromString throw
        // IllegalArgumentException.
        String extra = getIntent().getStringExtra(INTENT_EXTRA_WIDGETID);
        if (extra != null) {
            mWidgetId = UUID.fromString(extra);
        }

        // Stops listening to the previous widget's file before switching, because onNewIntent can
        // reload this screen for another widget.
        if (mSharedPreferences != null) {
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        mSharedPreferences = Utils.getSettingsSharedPreference(this, mWidgetId);
        mCity = mSharedPreferences.getString(Settings.KEY_CITY, null);
        String cityId = mSharedPreferences.getString(Settings.KEY_CITYID, null);
        String lat = mSharedPreferences.getString(Settings.KEY_LATITUDE, null);
        String lon = mSharedPreferences.getString(Settings.KEY_LONGITUDE, null);
        // A stored city name without a city id or both coordinates counts as no location. Example:
        // city "Lund", cityId null, lat "55.7", lon null gives mCity null, so the setup prompt is
        // shown.
        if (cityId == null && (lat == null || lon == null)) {
            mCity = null;
        }
        setupLocation(mCity);

        // With no stored unit, the default comes from the resources.
        mFormatValue = mSharedPreferences.getString(Settings.KEY_UNIT_FORMAT, null);
        if (mFormatValue == null) {
            mFormatValue = Utils.getDefaultTempUnitFormat(getResources());
        }
        setupFormat(mFormatValue);

        // With no stored interval, the default is one hour, read as "3600000".
        mUpdateIntevalValue = mSharedPreferences.getString(Settings.KEY_UPDATE_INTERVAL, Integer
                .toString(Settings.DEFAULT_UPDATE_INTERVAL));
        setupUpdateInterval(mUpdateIntevalValue);
        mShowRealFeelValue = mSharedPreferences.getBoolean(Settings.KEY_SHOW_REALFEEL, false);
        setUpRealFeel(mShowRealFeelValue);
        // Registered last, after all summaries are set, to catch later writes to this widget's
        // file such as a new city.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // Have to save the new intent
        setIntent(intent);
        // Reloads so the screen shows the widget named in the new intent.
        loadPreferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Connectivity is tracked only while the screen is in the foreground; onPause stops it.
        mConnectionStateManager.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // An open unit or interval selection dialog is cancelled; a cancelled list dialog stores
        // no new value.
        mConnectionStateManager.stop();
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

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Matches the registration made in loadPreferences.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Shows the city as summary and opens the location setup on click.
     * @param city the city, or null if no location is set up.
     */
    private void setupLocation(final String city) {
        mLocationPreference.setSummary(city == null ? getString(R.string.tap_to_setup_location)
                : city);

        // A click opens LocationActivity for the same widget id, kept out of recents; a city later
        // written under KEY_CITY reaches the summary through onSharedPreferenceChanged.
        mLocationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final Intent intent = new Intent(MainConfigurationActivity.this,
                        LocationActivity.class);
                intent.putExtra(INTENT_EXTRA_WIDGETID, mWidgetId.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Sets the format of the preference to celsius or fahrenheit.
     * @param startValue - either celsius or fahrenheit.
     */
    private void setupFormat(final String startValue) {
        // Labels and stored values share indexes: position 0 is Celsius and position 1 is
        // Fahrenheit.
        final CharSequence[] entries = new CharSequence[] {
                getResources().getString(R.string.celsius),
                getResources().getString(R.string.fahrenheit)
        };
        final CharSequence[] entryValues = new CharSequence[] {
                Settings.VALUE_CELSIUS, Settings.VALUE_FAHRENHEIT
        };
        mFormatPreference.setEntries(entries);
        mFormatPreference.setEntryValues(entryValues);
        // Any value other than "fahrenheit", including null, shows and selects Celsius.
        if (Settings.VALUE_FAHRENHEIT.equals(startValue)) {
            mFormatPreference.setSummary(R.string.fahrenheit);
            mFormatPreference.setValue(Settings.VALUE_FAHRENHEIT);
        } else {
            mFormatPreference.setSummary(R.string.celsius);
            mFormatPreference.setValue(Settings.VALUE_CELSIUS);
        }
        mFormatPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Sets the format of the preference to 30 min,1 hour,2 hours,4 hours,6
     * hours,12 hours.
     * @param startValue - one of 30min,1hour,2hours,4hours,6hours,12hours.
     */
    private void setupUpdateInterval(String startValue) {

        // Labels are in the same order as entryValues below, so index i of one matches index i of
        // the other; the fallback below and the lookup in onPreferenceChange rely on this.
        final CharSequence[] entries = new CharSequence[] {
                getResources().getString(R.string.update_interval_option_30min),
                getResources().getString(R.string.update_interval_option_hour),
                getResources().getString(R.string.update_interval_option_2hours),
                getResources().getString(R.string.update_interval_option_4hours),
                getResources().getString(R.string.update_interval_option_6hours),
                getResources().getString(R.string.update_interval_option_12hours),
        };

        final CharSequence[] entryValues = new CharSequence[] {
                Integer.toString(Settings.UPDATE_INTERVAL_OPTION_30MIN),
                Integer.toString(Settings.UPDATE_INTERVAL_OPTION_HOUR),
                Integer.toString(Settings.UPDATE_INTERVAL_OPTION_2HOURS),
                Integer.toString(Settings.UPDATE_INTERVAL_OPTION_4HOURS),
                Integer.toString(Settings.UPDATE_INTERVAL_OPTION_6HOURS),
                Integer.toString(Settings.UPDATE_INTERVAL_OPTION_12HOURS)
        };

        mUpdatePreference.setEntries(entries);
        mUpdatePreference.setEntryValues(entryValues);

        CharSequence summaryUpdate = null;
        // Finds the label for startValue. Example: "7200000" matches index 2, the two-hour label.
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equals(startValue)) {
                summaryUpdate = entries[i];
                break;
            }
        }
        // An unknown value such as "900000" falls back to index 1 and "3600000"; the fallback is
        // only shown and selected, not written to storage.
        if (summaryUpdate == null) {
            summaryUpdate = entries[1];
            startValue = Integer.toString(Settings.UPDATE_INTERVAL_OPTION_HOUR);
        }
        mUpdatePreference.setSummary(summaryUpdate);
        mUpdatePreference.setValue(startValue);
        mUpdatePreference.setOnPreferenceChangeListener(this);
    }

    /*
     * set up RealFeel check box
     */
    private void setUpRealFeel(final boolean startvalue) {
        // The registered sign follows the word, and it is placed before the word for right-to-left
        // alphabets.
        final String realFeel = "RealFeel\u00ae";
        String realFeelWeWant = realFeel;
        if (BidiUtils.isRtlAlphabet(this)) {
            realFeelWeWant = "\u00aeRealFeel";
        }

        mRealFeelPreference.setTitle(realFeelWeWant);
        mRealFeelPreference.setChecked(startvalue);
        mRealFeelPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Writes each handled change straight into the widget's preferences with KEY_SETTINGS_CHANGED
     * set to true, then broadcasts it; returning true lets the preference accept the new value.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        if (preference.equals(mFormatPreference)) {
            // A value that is neither unit leaves mFormatValue unchanged, so the previous unit is
            // written again.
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
            editor.commit();
        } else if (preference.equals(mUpdatePreference)) {
            CharSequence[] entryValues = mUpdatePreference.getEntryValues();
            CharSequence[] entries = mUpdatePreference.getEntries();
            // Finds the label by matching value; with no match the summary stays as it was, but
            // the value is still stored.
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].equals(newValue)) {
                    CharSequence charSequence = entries[i];
                    mUpdatePreference.setSummary(charSequence);
                    break;
                }
            }

            mUpdateIntevalValue = (String)newValue;

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(Settings.KEY_UPDATE_INTERVAL, mUpdateIntevalValue);
            editor.putBoolean(Settings.KEY_SETTINGS_CHANGED, true);
            editor.commit();
        } else if (preference.equals(mRealFeelPreference) && newValue instanceof Boolean) {
            mShowRealFeelValue = (Boolean)newValue;
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(Settings.KEY_SHOW_REALFEEL, mShowRealFeelValue);
            editor.putBoolean(Settings.KEY_SETTINGS_CHANGED, true);
            editor.commit();
        }
        // Runs for every change, including a preference not handled above.
        notifySettingsUpdated();
        return true;
    }

    /**
     * Sends the per-widget action that Settings instances built for this id reload on.
     */
    private void notifySettingsUpdated() {
        Settings.notifySettingsChanged(this, mWidgetId);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values are saved under plain string keys; RealFeel is stored as the text "true" or
        // "false".
        outState.putString("unitFormatValue", mFormatValue);
        outState.putString("updateIntervalValue", mUpdateIntevalValue);
        outState.putString("showRealFeelValue", Boolean.toString(mShowRealFeelValue));
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Only city writes update the summary, and they use the same completeness rule as
        // loadPreferences: with no city id or coordinate pair, the setup prompt is shown.
        if (key.equals(Settings.KEY_CITY)) {
            final String city = Settings.isLocationValid(sharedPreferences)
                    ? sharedPreferences.getString(key, null) : null;
            mLocationPreference.setSummary(city == null ? getString(R.string.tap_to_setup_location)
                    : city);
        }
    }

    @Override
    public void onConnectionAvailability(final boolean isAvailible) {
        // Acts only when the state actually changes, so repeated identical reports do nothing.
        if (mIsConnectionAvailable != isAvailible) {
            mIsConnectionAvailable = isAvailible;
            updateEnabledSettings();
        }
    }

    /**
     * Only the location and unit preferences follow connectivity; the update interval and RealFeel
     * stay enabled.
     */
    private void updateEnabledSettings() {

        if (mIsConnectionAvailable) {
            mLocationPreference.setEnabled(true);
            mFormatPreference.setEnabled(true);
        } else {
            mLocationPreference.setEnabled(false);
            mFormatPreference.setEnabled(false);
        }
    }

}
