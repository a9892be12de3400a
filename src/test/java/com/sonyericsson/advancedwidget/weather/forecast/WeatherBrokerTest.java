/*
 * Runs WeatherBroker against the weather service that the StandIn rule starts on a free loopback
 * port before each test and stops after it, with the broker's URL-host property pointed at that
 * port. The tests cover search by name, weather by city id and by coordinates, metric against
 * imperial units, and the DataNotFoundException path. That path is taken both for names and ids
 * the service does not know and for calls made after the server has stopped.
 */
package com.sonyericsson.advancedwidget.weather.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sonyericsson.advancedwidget.weather.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;

/**
 * WeatherBroker against the service stand-in on a loopback port.
 */
public class WeatherBrokerTest {
    /**
     * As a JUnit rule the service is fresh for each test; the failure test also stops it partway
     * through, inside the rule's lifetime.
     */
    @Rule
    public final StandIn mService = new StandIn();

    @Test
    public void searchByNameListsMatchingCities() throws Exception {
        // "san" matches both "San Jose" and "Santiago", so this is not an exact-name lookup; the
        // service answers with five cities.
        Vector<WeatherBroker.Location> found = new WeatherBroker().getLocations("san");
        List<String> names = new ArrayList<String>();
        for (WeatherBroker.Location l : found) {
            // City and state are joined as "city|state" so that one contains check covers both
            // fields.
            names.add(l.getCity() + "|" + l.getState());
        }
        assertTrue(names.toString(), names.contains("San Jose|Costa Rica"));
        assertTrue(names.toString(), names.contains("Santiago|Chile"));
        assertEquals(5, names.size());
        // Ids come back as strings with the "cityId:" prefix, the form that getWeatherdata takes.
        assertTrue(found.get(0).getCityId().startsWith("cityId:"));
    }

    @Test
    public void weatherByCityIdAndByCoordinatesFillsCurrentAndForecastDays() throws Exception {
        WeatherBroker broker = new WeatherBroker();
        broker.setUnitFormat(WeatherBroker.UNIT_FORMAT_METRIC);
        // The id comes from a search rather than being written out, so this case also checks that
        // ids from a search are accepted by getWeatherdata.
        String stockholm = new WeatherBroker().getLocations("Stockholm").get(0).getCityId();
        WeatherSet byId = broker.getWeatherdata(stockholm);
        assertEquals("Stockholm", byId.getLocation().getCity());
        assertEquals(1f, byId.getCurrentGmtOffset(), 0f);
        // Four forecast days are expected, each with day and night weather types and a daytime
        // high above its low.
        assertEquals(4, byId.getWeatherForecastConditions().size());
        int icon = byId.getWeatherCurrentCondition().getWeatherType();
        // Current-condition icon numbers are expected to lie in 1..44.
        assertTrue("icon " + icon, icon >= 1 && icon <= 44);
        for (ForecastCondition day : byId.getWeatherForecastConditions()) {
            assertTrue(day.getDaytime().getWeatherType() > 0);
            assertTrue(day.getNighttime().getWeatherType() > 0);
            assertTrue(day.getDaytime().getHighTemperature() > day.getDaytime().getLowTemperature());
        }
        // The forecast link for day 4 carries day=4 in its query.
        assertTrue(byId.getForecastURL(4).contains("day=4"));

        // A point near Uppsala is nearest to Stockholm, and the answer carries the city's own
        // coordinates.
        WeatherBroker.Location near = broker.getLocation("59.86", "17.64");
        assertEquals("Stockholm", near.getCity());
        assertEquals("59.33", near.getLatitude());
        WeatherSet byCoordinates = broker.getWeatherdata(near.getLatitude(), near.getLongitude());
        // The same city is reached by id and by its own coordinates, so the day-2 highs must
        // match.
        assertEquals(byId.getWeatherForecastCondition(2).getDaytime().getHighTemperature(),
                byCoordinates.getWeatherForecastCondition(2).getDaytime().getHighTemperature());
    }

    @Test
    public void metricAndImperialDiffer() throws Exception {
        WeatherBroker broker = new WeatherBroker();
        broker.setUnitFormat(WeatherBroker.UNIT_FORMAT_METRIC);
        int celsius = broker.getWeatherdata("cityid:1065").getWeatherForecastCondition(1)
                .getDaytime().getHighTemperature();
        broker.setUnitFormat(WeatherBroker.UNIT_FORMAT_IMPERIAL);
        int fahrenheit = broker.getWeatherdata("cityid:1065").getWeatherForecastCondition(1)
                .getDaytime().getHighTemperature();
        assertNotEquals(celsius, fahrenheit);
        // celsius * 9 is integer arithmetic before the float division: for 20, 180 / 5f is 36.0,
        // plus 32 is 68.0, rounded to 68; for 3, 27 / 5f is 5.4, giving 37.4, rounded to 37.
        assertEquals(Math.round(celsius * 9 / 5f + 32), fahrenheit);
    }

    @Test
    public void unknownCityAndStoppedServerEndInTheFailurePath() throws Exception {
        WeatherBroker broker = new WeatherBroker();
        try {
            // A name the service does not know raises DataNotFoundException rather than returning
            // an empty Vector.
            broker.getLocations("Atlantis");
            fail("no city expected");
        } catch (WeatherBroker.DataNotFoundException expected) {
        }
        try {
            broker.getWeatherdata("cityid:9999");
            fail("no weather expected");
        } catch (WeatherBroker.DataNotFoundException expected) {
        }

        // Once the server is stopped, both the weather call and the coordinate lookup end in
        // DataNotFoundException too, so callers see a dead server and missing data through the
        // same exception.
        mService.stop();
        try {
            broker.getWeatherdata("cityid:1065");
            fail("no weather expected");
        } catch (WeatherBroker.DataNotFoundException expected) {
        }
        try {
            broker.getLocation("59.33", "18.07");
            fail("no location expected");
        } catch (WeatherBroker.DataNotFoundException expected) {
        }
    }
}
