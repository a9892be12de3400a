/*
 * Lets the user choose the weather location for one widget: from the device's current position,
 * from a list of recently picked places, or by searching a place name. The list shows an optional
 * current-location row followed by recents kept in their own shared preferences, newest first.
 * Network and GPS single updates fill coordinate fields shared under a lock. Tapping the
 * current-location row either uses those coordinates at once or starts a task that waits for them,
 * then runs a coordinate lookup through WeatherBroker. A text search offers matching places in a
 * dialog; the chosen place is written to the widget's settings, the widget is notified, and the
 * activity finishes.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherBroker;
import com.sonyericsson.advancedwidget.weather.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * The LocationActivity is used to let the user enter his/hers location.
 */
public class LocationActivity extends ListActivity {

    /**
     * Each recent is a numbered triple of keys (id, name and timestamp), formed from these
     * prefixes plus a slot index from 0 to MAX_NUMBER_OF_RECENT - 1, with one version integer for
     * the whole set.
     */
    private static final String RECENT_KEY_VERSION = "version";
    private static final String RECENT_KEY_ID_PREFIX = "recentId";
    private static final String RECENT_KEY_NAME_PREFIX = "recentName";
    private static final String RECENT_KEY_TIMESTAMP_PREFIX = "recentTimestamp";
    /**
     * The recents file is named after this class plus a fixed suffix and carries no widget id, so
     * every widget reads and writes the same recents.
     */
    private static final String RECENT_LOCATION_SHAREDPREFERNCES = LocationActivity.class
            .getName() + ":RecentCity";
    private static final int MAX_NUMBER_OF_RECENT = 10;
    private static final int RECENT_VALUE_VERSION = 1;
    private static final long LOCATION_MAX_WAIT_INTERVALL = 500;
    private static final long LOCATION_MAX_WAIT_TIMEOUT = 10000;
    /**
     * Number of polls the wait task makes: 10000 / 500 = 20, so it waits about ten seconds at
     * most.
     */
    private static final int LOCATION_MAX_WAIT_TIMES = (int)(LOCATION_MAX_WAIT_TIMEOUT
            / LOCATION_MAX_WAIT_INTERVALL);

    /**
     * Rows of the list: first is the city id (null for the current-location row) and second is the
     * display name.
     */
    private final ArrayList<Pair<String, String>> mListItems = new ArrayList<Pair<String, String>>();
    private AsyncTask<String, Void, WeatherBroker.Location> mCoordinateSearchTask;
    private AsyncTask<String, Void, Vector<WeatherBroker.Location>> mTextSearchTask;
    private AsyncTask<Void, Void, Pair<String, String>> mWaitForLocationTask;
    private LocationManager mLocationManager;
    private ProgressDialog mProgressDialog;

    private LocationListener mGpsListener, mNetworkListener;
    private boolean mIsUseMyLocationEnabled;
    /**
     * Set in a task's onPreExecute and cleared when the task ends or is cancelled; while it is
     * set, further searches and taps on the current-location row are ignored.
     */
    private boolean mIsTaskInProgress;
    /**
     * Best fix so far, as strings, with its accuracy in mLocationAccuracy; written by the location
     * callbacks and read by the wait task on a background thread.
     */
    private String mLatitude, mLongitude;
    /**
     * True while a single update from that provider is still expected; the wait task keeps waiting
     * only while one of these flags is set.
     */
    private boolean mIsUpdatingNetworkPosition;
    private boolean mIsUpdatingGpsPosition;
    private float mLocationAccuracy;

    private AlertDialog mPickDialog;

    private SearchView mSearchView;

    /**
     * Guards the fix fields and the updating flags, and is the monitor the wait task waits on and
     * the callbacks and onPause notify.
     */
    private final Object mLocationsLock = new Object();

    /**
     * Identifies the widget whose settings are changed; it comes from the launching intent and is
     * passed on to settings storage and notification.
     */
    private UUID mWidgetId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);
        final String widgetIdString =
                getIntent().getStringExtra(MainConfigurationActivity.INTENT_EXTRA_WIDGETID);
        // UUID.fromString throws IllegalArgumentException for a malformed string; without the
        // extra, the id stays null.
        if (widgetIdString != null) {
            mWidgetId = UUID.fromString(widgetIdString);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both listeners only forward a fix to newLocationReceived, which tells the providers
        // apart by Location.getProvider(), so both share one accuracy comparison.
        mGpsListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                newLocationReceived(location);
            }
        };

        mNetworkListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                newLocationReceived(location);
            }
        };
        // The location manager must be set before updateList, which checks whether any provider is
        // enabled to decide on the current-location row.
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        updateList();
        setListAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                boolean recycle = false;
                LinearLayout view = null;
                TextView text = null;
                if (convertView != null && convertView instanceof LinearLayout) {
                    final View listText = convertView.findViewById(R.id.listText);
                    if (listText != null && listText instanceof TextView) {
                        view = (LinearLayout)convertView;
                    }
                }

                if (!recycle) {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    // A new row is inflated from R.layout.locationitem on each call, and its text
                    // is set to the item's display name.
                    view = (LinearLayout)inflater.inflate(R.layout.locationitem, parent, false);
                    text = (TextView)view.findViewById(R.id.listText);
                }
                text.setText(mListItems.get(position).second);

                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return mListItems.get(position);
            }

            @Override
            public int getCount() {
                return mListItems.size();
            }
        });
    }

    @Override
    protected void onResume() {
        // Each resume starts a fresh position search: coordinates are cleared and accuracy is set
        // to Float.MAX_VALUE so the first fix with a reported accuracy is accepted. A single
        // update is requested from each enabled provider, and its flag is set so the wait task
        // knows a result may still come.
        synchronized (mLocationsLock) {
            mLatitude = null;
            mLongitude = null;
            mLocationAccuracy = Float.MAX_VALUE;
            if (mLocationManager != null) {
                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mIsUpdatingNetworkPosition = true;
                    mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
                            mNetworkListener, null);
                }
                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mIsUpdatingGpsPosition = true;
                    mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mGpsListener,
                            null);
                }
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stopping updates, clearing both flags and calling notifyAll wakes a waiting task, so it
        // stops on its next pass instead of polling out the full timeout.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mGpsListener);
            mLocationManager.removeUpdates(mNetworkListener);
            synchronized (mLocationsLock) {
                mIsUpdatingGpsPosition = false;
                mIsUpdatingNetworkPosition = false;
                mLocationsLock.notifyAll();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cancelled tasks run onCancelled instead of onPostExecute, so no result is saved or shown
        // after the screen is hidden; open dialogs are dismissed with it.
        cancelAllTasks();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mPickDialog != null && mPickDialog.isShowing()) {
            mPickDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // A reused instance takes the new intent's widget id, rebuilds the list so recents added
        // meanwhile appear, and clears any leftover search text.
        setIntent(intent);
        final String widgetIdString =
                getIntent().getStringExtra(MainConfigurationActivity.INTENT_EXTRA_WIDGETID);
        if (widgetIdString != null) {
            mWidgetId = UUID.fromString(widgetIdString);
        }
        updateList();
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        if (mSearchView != null) {
            mSearchView.setQuery(null, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // Up navigation restarts the main configuration screen for the same widget; CLEAR_TOP
        // drops activities above an existing instance of it, and this activity finishes.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainConfigurationActivity.class);
            intent.putExtra(MainConfigurationActivity.INTENT_EXTRA_WIDGETID, mWidgetId.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            finish();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.locationactionbar, menu);

        // The search field is expanded and focused as soon as the menu is built, so typing starts
        // a query without an extra tap.
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView)searchItem.getActionView();
        mSearchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mSearchView.setQueryHint(getString(R.string.location_name));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit made while another task runs is ignored; returning true marks the
                // submit as handled either way.
                if (!mIsTaskInProgress) {
                    mTextSearchTask = createTextSearchTask();
                    mTextSearchTask.execute(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the default behaviour; searches run only
                // on submit.
                return false;
            }
        });
        searchItem.expandActionView();
        mSearchView.requestFocus();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row 0 is the current-location row only when a provider was enabled when the list was
        // built; otherwise it is a recent like the rest.
        if (position == 0 && mIsUseMyLocationEnabled) {
            if (!mIsTaskInProgress) {
                // With a fix already known, the coordinate lookup starts at once; otherwise the
                // wait task polls for a fix and then starts the lookup itself.
                final String lat = mLatitude;
                final String lon = mLongitude;
                if (lat != null && lon != null) {
                    mCoordinateSearchTask = createCoordinatesSearchTask();
                    mCoordinateSearchTask.execute(lat, lon);
                } else {
                    mWaitForLocationTask = createWaitForLocationTask();
                    mWaitForLocationTask.execute(new Void[] {null});
                }
            }
        } else if (position < mListItems.size()) {
            // A recent row saves its name and city id, refreshes that entry's timestamp so it
            // moves to the top of the recents, and closes the screen.
            Pair<String, String> element = mListItems.get(position);
            saveLocation(element.second, element.first);
            updateRecentLocations(this, element.second, element.first);
            finish();
        }
    }

    /**
     * Builds the dialog listing search results: the title is the first result's city, and each
     * item is that result's state text, so an item index maps straight back into locations. With
     * no results it has no items and no title.
     */
    private AlertDialog createPickSearchedLocationAlertDialog(
            final Vector<WeatherBroker.Location> locations, Context context) {
        CharSequence[] foundLocations;
        int length = locations.size();
        String header;
        if (length > 0) {
            foundLocations = new CharSequence[length];
            header = locations.get(0).getCity();
        } else {
            foundLocations = new CharSequence[0];
            header = null;
        }

        for (int i = 0; i < foundLocations.length; i++) {
            foundLocations[i] = locations.get(i).getState();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(header);
        builder.setItems(foundLocations, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choosing an item saves the place by city id, records it as a recent named "city
                // / state", and finishes the activity.
                WeatherBroker.Location chosenLocation = locations.get(item);
                if (chosenLocation != null) {
                    saveLocation(chosenLocation.getCity(), chosenLocation.getState(),
                            chosenLocation.getCityId());
                    updateRecentLocations(LocationActivity.this, chosenLocation.getCity(),
                            chosenLocation.getState(), chosenLocation.getCityId());
                }
                dialog.dismiss();
                LocationActivity.this.finish();
            }
        });
        return builder.create();
    }

    /**
     * Stores a place found by coordinates, writing only if the stored latitude or longitude
     * differs. The city id is removed so the coordinates, not an earlier id, identify the place. A
     * missing unit format is filled with the default, the changed flag is set, commit writes
     * synchronously, and then the widget is notified.
     */
    private void saveLocation(String locationName, String locationState, String lat, String lon) {
        SharedPreferences prefs = Utils.getSettingsSharedPreference(getBaseContext(), mWidgetId);
        final String cityName = locationName + " / " + locationState;

        if (!prefs.getString(Settings.KEY_LATITUDE, "").equals(lat)
                || !prefs.getString(Settings.KEY_LONGITUDE, "").equals(lon)) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.remove(Settings.KEY_CITYID);
            editor.putString(Settings.KEY_LATITUDE, lat);
            editor.putString(Settings.KEY_LONGITUDE, lon);
            editor.putString(Settings.KEY_CITY, cityName);
            String unitFormat = prefs.getString(Settings.KEY_UNIT_FORMAT, null);

            if (unitFormat == null) {
                unitFormat = Utils.getDefaultTempUnitFormat(getResources());
            }
            editor.putString(Settings.KEY_UNIT_FORMAT, unitFormat);

            editor.putBoolean(Settings.KEY_SETTINGS_CHANGED, true);
            editor.commit();
            notifySettingsUpdated();
        }
    }

    /**
     * Joins city and state into the same "city / state" display form used for recents before
     * saving by id.
     */
    private void saveLocation(String location, String state, String cityId) {
        saveLocation(location + " / " + state, cityId);
    }

    /**
     * Stores a place by city id, the counterpart of the coordinate version. It writes only if the
     * id or the display name changed, and removes latitude and longitude so the id alone
     * identifies the place. Example: saving the same name and id that are already stored writes
     * nothing and notifies nobody.
     */
    private void saveLocation(String city, String cityId) {
        SharedPreferences prefs = Utils.getSettingsSharedPreference(getBaseContext(), mWidgetId);

        if (!prefs.getString(Settings.KEY_CITYID, "").equals(cityId)
                || !prefs.getString(Settings.KEY_CITY, "").equals(city)) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.remove(Settings.KEY_LATITUDE);
            editor.remove(Settings.KEY_LONGITUDE);

            editor.putString(Settings.KEY_CITYID, cityId);
            editor.putString(Settings.KEY_CITY, city);
            String unitFormat = prefs.getString(Settings.KEY_UNIT_FORMAT, null);

            if (unitFormat == null) {
                unitFormat = Utils.getDefaultTempUnitFormat(getResources());
            }
            editor.putString(Settings.KEY_UNIT_FORMAT, unitFormat);

            editor.putBoolean(Settings.KEY_SETTINGS_CHANGED, true);
            editor.commit();
            notifySettingsUpdated();
        }
    }

    private void notifySettingsUpdated() {
        Settings.notifySettingsChanged(this, mWidgetId);
    }

    private static void updateRecentLocations(Context context, String city, String state,
            String cityId) {
        updateRecentLocations(context, city + " / " + state, cityId);
    }

    /**
     * Records a pick in the recents file by reusing the slot with the same id, else the first
     * empty slot, else the slot with the oldest timestamp.
     */
    private static void updateRecentLocations(Context context, String name, String id) {
        SharedPreferences prefs = context.getSharedPreferences(RECENT_LOCATION_SHAREDPREFERNCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int index = 0;
        Map<String, ?> all = prefs.getAll();
        // A missing version counts as current here, so a fresh file is filled rather than cleared;
        // any other version wipes every key and starts again at slot 0.
        if (getVersionSafe(all.get(RECENT_KEY_VERSION), RECENT_VALUE_VERSION) == RECENT_VALUE_VERSION) {
            long oldest = Long.MAX_VALUE;
            // Slots are scanned in order until an empty or matching one is found. Example: with
            // all ten slots holding other ids and slot 3 having the smallest timestamp, index ends
            // at 3 and that entry is overwritten. The <= lets a later slot win a tie.
            for (int i = 0; i < MAX_NUMBER_OF_RECENT; i++) {
                String storedId = (String)all.get(RECENT_KEY_ID_PREFIX + i);
                if (storedId == null || storedId.equals(id)) {
                    index = i;
                    break; // null id or same id means we update this recent
                } else {
                    // A missing timestamp reads as Long.MAX_VALUE, so any slot with a real
                    // timestamp is chosen for replacement ahead of it.
                    long timestamp = prefs.getLong(RECENT_KEY_TIMESTAMP_PREFIX + i,
                            Long.MAX_VALUE);
                    if (timestamp <= oldest) {
                        oldest = timestamp;
                        index = i;
                    }
                }
            }
        } else {
            editor.clear();
            index = 0;
        }
        editor.putString(RECENT_KEY_ID_PREFIX + index, id);
        editor.putString(RECENT_KEY_NAME_PREFIX + index, name);
        // The current time marks this entry as newest, which puts it first in updateList's sort
        // and last in line for replacement.
        editor.putLong(RECENT_KEY_TIMESTAMP_PREFIX + index, System.currentTimeMillis());
        editor.putInt(RECENT_KEY_VERSION, RECENT_VALUE_VERSION);
        // The version key is rewritten every time so updateList accepts the file; apply writes
        // asynchronously.
        editor.apply();
    }

    /**
     * Rebuilds mListItems: the current-location row comes first when any provider is enabled, then
     * the valid recents, newest first. The caller must notify the adapter afterward, as
     * onNewIntent does.
     */
    private void updateList() {
        SharedPreferences prefs = getSharedPreferences(RECENT_LOCATION_SHAREDPREFERNCES,
                MODE_MULTI_PROCESS);
        mListItems.clear();
        if (isAnyLocationProviderEnabled(mLocationManager)) {
            mListItems.add(new Pair<String, String>(
                    /* No CityId */null, getString(R.string.use_my_current_location)));
            mIsUseMyLocationEnabled = true;
        } else {
            mIsUseMyLocationEnabled = false;
        }
        Map<String, ?> all = prefs.getAll();
        // Unlike the writer, a missing version falls back to Integer.MAX_VALUE here, so a file
        // that was never written shows no recents.
        int version = getVersionSafe(all.get(RECENT_KEY_VERSION), Integer.MAX_VALUE);
        if (version == RECENT_VALUE_VERSION) {
            List<Pair<Long, Pair<String,String>>> tempList =
                    new ArrayList<Pair<Long, Pair<String,String>>>();
            // Reading stops at the first slot without an id, since the writer fills the first
            // empty slot; a slot with an empty name or no timestamp is skipped.
            for (int i = 0; i < MAX_NUMBER_OF_RECENT; i++) {
                String id = prefs.getString(RECENT_KEY_ID_PREFIX + i, null);
                if (id != null) {
                    String name = prefs.getString(RECENT_KEY_NAME_PREFIX + i, null);
                    long timestamp = prefs.getLong(RECENT_KEY_TIMESTAMP_PREFIX + i, Long.MAX_VALUE);
                    if (name != null && name.length() != 0 && timestamp != Long.MAX_VALUE) {
                        tempList.add(new Pair<Long, Pair<String, String>>(timestamp,
                                new Pair<String, String>(id, name)));
                    }
                } else {
                    break;
                }
            }
            // newest first
            Collections.sort(tempList, new Comparator<Pair<Long, Pair<String, String>>>() {

                @Override
                public int compare(Pair<Long, Pair<String, String>> lhs,
                        Pair<Long, Pair<String, String>> rhs) {
                    // Comparing rhs to lhs sorts by timestamp in descending order; for example,
                    // 200 comes before 100.
                    return Long.compare(rhs.first, lhs.first);
                }
            });

            for (Pair<Long, Pair<String, String>> element : tempList) {
                mListItems.add(element.second);
            }
        }
    }

    /**
     * Returns the value only when it is an Integer, so a missing key or a value stored as another
     * type yields the fallback.
     */
    private static int getVersionSafe(Object object, int fallback) {
        return object != null && object instanceof Integer
                ? (Integer)object : fallback;
    }

    /**
     * Shows a long toast centred and lifted by a sixth of the screen height; for a display 1920
     * pixels tall, the y offset is -320. Without a window manager or display, the toast keeps its
     * default position.
     */
    private static void showToast(Activity activity, int resId) {
        Toast toast = Toast.makeText(activity, resId, Toast.LENGTH_LONG);

        Point size = new Point();
        WindowManager wm = activity.getWindowManager();
        if (wm != null) {
            Display disp = wm.getDefaultDisplay();
            if (disp != null) {
                activity.getWindowManager().getDefaultDisplay().getSize(size);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,
                        -(size.y / 6));
            }
        }
        toast.show();
    }

    /**
     * cancel(true) also interrupts a running doInBackground, which ends the wait task's wait
     * early.
     */
    private void cancelAllTasks() {
        if (mTextSearchTask != null) {
            mTextSearchTask.cancel(true);
        }
        if (mCoordinateSearchTask != null) {
            mCoordinateSearchTask.cancel(true);
        }
        if (mWaitForLocationTask != null) {
            mWaitForLocationTask.cancel(true);
        }
    }

    private AsyncTask<String, Void, WeatherBroker.Location> createCoordinatesSearchTask() {
        return new AsyncTask<String, Void, WeatherBroker.Location>() {

            @Override
            protected void onPreExecute() {
                // The flag and spinner are set on the UI thread before the work starts; cancelling
                // the dialog, such as with the back key, cancels the task.
                mIsTaskInProgress = true;
                mProgressDialog = new ProgressDialog(LocationActivity.this);
                mProgressDialog.setMessage(getResources().getText(R.string.searching));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            }

            @Override
            protected WeatherBroker.Location doInBackground(String... params) {
                final String lat = params[0];
                final String lon = params[1];
                WeatherBroker.Location foundLocation = null;
                try {
                    WeatherBroker wb = new WeatherBroker();
                    wb.setUnitFormat(WeatherBroker.UNIT_FORMAT_IMPERIAL);
                    foundLocation = wb.getLocation(lat, lon);
                } catch (WeatherBroker.DataNotFoundException e) {
                    // no location found
                }
                return foundLocation;
            }

            @Override
            protected void onPostExecute(WeatherBroker.Location result) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A null result shows a not-found toast and leaves the screen open; a hit is saved
                // by coordinates and finishes the activity.
                if (result == null) {
                    showToast(LocationActivity.this, R.string.not_found);
                } else {
                    saveLocation(result.getCity(), result.getState(),
                            result.getLatitude(), result.getLongitude());
                    LocationActivity.this.finish();
                }
                mIsTaskInProgress = false;
            }

            // Runs instead of onPostExecute after a cancel, so the flag and dialog are cleared
            // here too.
            @Override
            protected void onCancelled(WeatherBroker.Location result) {
                mIsTaskInProgress = false;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        };
    }

    private AsyncTask<String, Void, Vector<WeatherBroker.Location>> createTextSearchTask() {
        return new AsyncTask<String, Void, Vector<WeatherBroker.Location>>() {

            @Override
            protected void onPreExecute() {
                mIsTaskInProgress = true;
                mProgressDialog = new ProgressDialog(LocationActivity.this);
                mProgressDialog.setMessage(getResources().getText(R.string.searching));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            }

            @Override
            protected Vector<WeatherBroker.Location> doInBackground(String... params) {
                // A missing or empty query skips the network call and returns null, which
                // onPostExecute reports as not found.
                final String cityName = params != null && params.length > 0 ? params[0] : null;
                Vector<WeatherBroker.Location> locations = null;
                if (cityName != null && cityName.length() != 0) {
                    WeatherBroker wb;
                    try {
                        wb = new WeatherBroker();
                        wb.setUnitFormat(WeatherBroker.UNIT_FORMAT_IMPERIAL);
                        locations = wb.getLocations(cityName);
                    } catch (final WeatherBroker.DataNotFoundException e) {
                        // no locations found
                    }
                }
                return locations;
            }

            @Override
            protected void onPostExecute(final Vector<WeatherBroker.Location> result) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Both null and an empty vector count as no match; otherwise the user picks from
                // the results dialog, which is kept in mPickDialog so onStop can dismiss it.
                if (result == null || result.size() == 0) {
                    showToast(LocationActivity.this, R.string.not_found);
                } else {
                    mPickDialog = createPickSearchedLocationAlertDialog(result,
                            LocationActivity.this);
                    mPickDialog.show();
                }
                mIsTaskInProgress = false;
            }

            @Override
            protected void onCancelled(Vector<WeatherBroker.Location> object) {
                mIsTaskInProgress = false;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        };
    }

    private AsyncTask<Void, Void, Pair<String, String>> createWaitForLocationTask() {
        return new AsyncTask<Void, Void, Pair<String, String>>() {

            @Override
            protected void onPreExecute() {
                mIsTaskInProgress = true;
                // The spinner shows only if a provider may still deliver; otherwise the background
                // loop stops on its first pass and the failure toast appears.
                if (mIsUpdatingNetworkPosition || mIsUpdatingGpsPosition) {
                    mProgressDialog = new ProgressDialog(LocationActivity.this);
                    mProgressDialog.setMessage(getResources().getText(R.string.searching_for_location));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                    mProgressDialog.show();
                }
            }

            @Override
            protected Pair<String, String> doInBackground(Void... params) {
                String latitude = null;
                String longitude = null;
                long interval = LOCATION_MAX_WAIT_INTERVALL;
                int times = LOCATION_MAX_WAIT_TIMES;
                // Polls under the lock: it returns the fix as soon as both coordinates are set,
                // waits up to 500 ms while any provider is still updating, and gives up once none
                // is. A notifyAll from newLocationReceived or onPause ends a wait early. Example:
                // a fix arriving at 1.2 s wakes the third wait and is returned on the fourth pass;
                // with no fix at all, 20 passes take about ten seconds.
                for (int i = 0; i < times && !isCancelled(); i++) {
                    synchronized (mLocationsLock) {
                        latitude = mLatitude;
                        longitude = mLongitude;
                        if (latitude != null && longitude != null) {
                            return new Pair<String, String>(latitude, longitude);
                        } else if (mIsUpdatingNetworkPosition || mIsUpdatingGpsPosition) {
                            try {
                                // wait releases the lock, so the callbacks can store a fix
                                // meanwhile.
                                mLocationsLock.wait(interval);
                            } catch (InterruptedException e) {
                                // Just step to next loop
                            }
                        } else {
                            break;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Pair<String, String> result) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // The flag is cleared before a found fix starts the coordinate lookup, whose
                // onPreExecute sets it again and shows its own spinner.
                mIsTaskInProgress = false;
                if (result != null) {
                    mCoordinateSearchTask = createCoordinatesSearchTask();
                    mCoordinateSearchTask.execute(result.first, result.second);
                } else {
                    showToast(LocationActivity.this, R.string.toast_could_not_find_location);
                }
            }

            @Override
            protected void onCancelled(Pair<String, String> object) {
                mIsTaskInProgress = false;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        };
    }

    private static boolean isAnyLocationProviderEnabled(LocationManager locationManager) {
        boolean result = false;
        // A null manager counts as no provider enabled.
        if (locationManager != null) {
            result = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return result;
    }

    private void newLocationReceived(Location location) {
        synchronized (mLocationsLock) {
            // A fix without accuracy maps to Float.MAX_VALUE and so never replaces the stored one,
            // even when nothing is stored yet. Example: a network fix at 800 m followed by a GPS
            // fix at 20 m keeps the GPS fix; in the reverse order, the network fix is dropped.
            float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
            if (accuracy < mLocationAccuracy) {
                // if more accurate than last: use the new position
                mLatitude = Double.toString(location.getLatitude());
                mLongitude = Double.toString(location.getLongitude());
                mLocationAccuracy = accuracy;
            }
            // Each provider was asked for one update, so its flag is cleared once any fix from it
            // arrives, accepted or not, and waiters are woken to check again.
            String provider = location.getProvider();

            // no more updates from this provider
            if (provider != null && provider.equals(LocationManager.NETWORK_PROVIDER)) {
                mIsUpdatingNetworkPosition = false;
                mLocationsLock.notifyAll();
            }
            // no more updates from this provider
            if (provider != null && provider.equals(LocationManager.GPS_PROVIDER)) {
                mIsUpdatingGpsPosition = false;
                mLocationsLock.notifyAll();
            }
        }
    }
}
