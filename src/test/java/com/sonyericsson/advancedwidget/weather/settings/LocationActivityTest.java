/*
 * Tests LocationActivity, the screen that stores a widget's location, under Robolectric with
 * StandIn answering searches. Each test opens the activity with a random widget id as the
 * "WidgetId" extra. It then either submits a name through the options-menu SearchView and picks
 * from the dialog that lists the matches, or taps the first list row to use a simulated GPS fix.
 * Results are read from the widget's settings preferences, from toasts, and from whether the
 * activity finishes.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;
import android.widget.SearchView;

import com.sonyericsson.advancedwidget.weather.Looping;
import com.sonyericsson.advancedwidget.weather.StandIn;
import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
    @Rule
    public final StandIn mService = new StandIn();

    private Application mContext;
    private LocationManager mLocationManager;
    private UUID mId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Granting both location permissions and turning off the network provider leaves GPS,
        // switched on or off per test, as the only source of a fix.
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        mId = UUID.randomUUID();
    }

    private LocationActivity open() {
        Intent intent = new Intent(mContext, LocationActivity.class);
        intent.putExtra("WidgetId", mId.toString());
        // setup() takes the activity through create, start and resume, so the options menu and the
        // list exist when the test goes on.
        return Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        return Utils.getSettingsSharedPreference(mContext, mId);
    }

    private static void search(LocationActivity activity, String name) {
        SearchView search = (SearchView)shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search)
                .getActionView();
        // Passing true submits the query, as the keyboard's search key would.
        search.setQuery(name, true);
    }

    @Test
    public void aSearchListsTheCitiesAndThePickedOneIsStored() {
        // With GPS off the list has no current-location row, which the recent-city count at the
        // end relies on.
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationActivity activity = open();
        search(activity, "San");
        // A ProgressDialog shows while the search runs; the wait skips past it and stops at the
        // pick list.
        Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The rows show the state part of each match, here countries, in the order the service
        // returned them.
        assertEquals(Arrays.asList("Costa Rica", "Puerto Rico", "El Salvador", "Chile", "Dominican Republic"),
                Arrays.asList(shadowOf(pick).getItems()).stream().map(Object::toString).toList());
        // Row 3 is Chile, so Santiago's id and a "city / country" name are stored, with no
        // coordinates and with the default Celsius unit written alongside.
        shadowOf(pick).clickOnItem(3);
        assertTrue(activity.isFinishing());
        assertEquals("cityId:1058", prefs().getString("cityId", null));
        assertEquals("Santiago / Chile", prefs().getString("city", null));
        assertNull(prefs().getString("latitude", null));
        assertEquals("celsius", prefs().getString("unitFormat", null));

        // The pick is listed among the recent cities next time.
        LocationActivity again = open();
        // Exactly one row: the city just picked, with no current-location row because GPS is still
        // off.
        assertEquals(1, again.getListAdapter().getCount());
    }

    @Test
    public void aNameWithNoMatchIsNotFound() {
        LocationActivity activity = open();
        search(activity, "Atlantis");
        Looping.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Location not found", ShadowToast.getTextOfLatestToast());
        // An unknown name stores nothing.
        assertNull(prefs().getString("cityId", null));
    }

    @Test
    public void myCurrentLocationIsLookedUpAndStored() {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationActivity activity = open();
        // With GPS on, row 0 is the current-location entry, a Pair whose second value is its
        // label.
        assertEquals("Use my current location", ((Pair<?, ?>)activity.getListAdapter().getItem(0)).second);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.95);
        fix.setLongitude(10.7);
        fix.setAccuracy(20);
        // The fix is supplied before the tap, with an accuracy of 20 so that it is taken.
        shadowOf(mLocationManager).simulateLocation(fix);
        activity.getListView().performItemClick(null, 0, 0);
        Looping.until(activity::isFinishing);
        assertEquals("Oslo / Norway", prefs().getString("city", null));
        // The stored coordinates are Oslo's own, 59.91 and 10.75, not the fix's 59.95 and 10.7,
        // and no city id is kept for a location chosen by position.
        assertEquals("59.91", prefs().getString("latitude", null));
        assertEquals("10.75", prefs().getString("longitude", null));
        assertNull(prefs().getString("cityId", null));
    }

    @Test
    public void withoutAFixTheLocationCannotBeFound() {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationActivity activity = open();
        // A fix without accuracy is not taken, and it ends the provider's single update.
        Location vague = new Location(LocationManager.GPS_PROVIDER);
        vague.setLatitude(59.95);
        vague.setLongitude(10.7);
        shadowOf(mLocationManager).simulateLocation(vague);
        activity.getListView().performItemClick(null, 0, 0);
        Looping.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not find your location", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("city", null));
    }
}
