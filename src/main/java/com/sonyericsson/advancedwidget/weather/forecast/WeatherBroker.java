/*
 * Looks up locations and weather data from a remote XML service and turns the replies into
 * Location lists or WeatherSet objects. Each public query builds a request URL, taking the host
 * from the URL_HOST_PROPERTY system property or the default and adding the unit format and a
 * language code from the default locale. parseXml then opens the connection with timeouts and
 * streams the reply through a fresh SAX handler. FindCityHandler gathers location elements, while
 * WeatherSetHandler tracks the stack of open tags and a few flags to decide where each text
 * belongs. parseXml reports every failure as a RuntimeException, which the public methods turn
 * into DataNotFoundException or swallow.
 */
package com.sonyericsson.advancedwidget.weather.forecast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Connector to weather data on the internet
 * 
 */
public class WeatherBroker {
    /** urls and path identifers */
    private static final String URL_HOST = "http://sonyericsson2.accu-weather.com/widget";
    /** Setting that points the broker at another host, for example a local stand-in service. */
    public static final String URL_HOST_PROPERTY = "com.sonyericsson.advancedwidget.weather.urlHost";
    private static final String PATH_OPENPEAK_WEATHERDATA = "sonyericsson2/weather-data.asp";
    private static final String PATH_SE2_WEATHERDATA = "sonyericsson2/weather-data.asp";
    private static final String PATH_CITYFIND = "sonyericsson2/city-find.asp";

    /**
     * Sent as the metric query value. It starts at 0 (UNIT_FORMAT_IMPERIAL) until setUnitFormat is
     * called and is not checked against the two constants.
     */
    private int mUnitFormat;

    public static final int UNIT_FORMAT_IMPERIAL = 0;
    public static final int UNIT_FORMAT_METRIC = 1;

    /** query parts, used as keys and values */
    private static final String QUERY_KEY_LOCATION = "location";
    /**
     * Query keys used when weather data is requested by coordinates instead of by city id.
     */
    private static final String QUERY_KEY_LATITUDE = "slat";
    private static final String QUERY_KEY_LONGITUDE = "slon";
    private static final String QUERY_KEY_METRIC = "metric";

    /**
     * Thrown to indicate that no data can be found that corresponds to the
     * information provided to the requesters
     * 
     */
    public static class DataNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;

        public DataNotFoundException() {
        }

        public DataNotFoundException(Exception e) {
            super(e);
        }
    }

    /**
     * Representation of a location
     * 
     */
    public static class Location {
        /**
         * Only one of the two identifying forms is filled: either mCityId, or mLatitude with
         * mLongitude. The constructor that is used sets the other form to null.
         */
        private final String mCity;
        private final String mState;
        private final String mCityId;
        private final String mLatitude;
        private final String mLongitude;

        public Location(String city, String state, String cityId) {
            mCity = city;
            mState = state;
            mCityId = cityId;
            mLatitude = null;
            mLongitude = null;
        }

        public Location(String city, String state, String latitude, String longitude) {
            mCity = city;
            mState = state;
            mLatitude = latitude;
            mLongitude = longitude;
            mCityId = null;
        }

        public String getCity() {
            return mCity;
        }

        public String getState() {
            return mState;
        }

        public String getCityId() {
            return mCityId;
        }

        public String getLatitude() {
            return mLatitude;
        }

        public String getLongitude() {
            return mLongitude;
        }
    }

    /**
     * SAX parser handler that maps the result of a findCity query onto a set
     * Locations
     * 
     */
    public static class FindCityHandler extends DefaultHandler {
        /**
         * Stays null until the first location element is seen, which is how getLocations tells an
         * empty reply apart from a result.
         */
        private Vector<Location> mLocations;

        /** constants, used as tags, keys and values */
        private static final String TAG_LOCATION = "location";

        private static final String ATTRIBUTE_LOCAL_NAME_CITY = "city";

        private static final String ATTRIBUTE_LOCAL_NAME_STATE = "state";
        /**
         * The city id comes from an attribute with the same name as its element, location.
         */
        private static final String ATTRIBUTE_LOCAL_NAME_CITYID = "location";

        /**
         * Adds a Location for every location element, built from its city,
         * state and location attributes.
         */
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {

            // A parser that is not namespace aware may give the tag only in qName and leave
            // localName empty. Outside Android the name is then taken from qName.
            if (!IS_ANDROID_VM && (localName.length() == 0)) {
                localName = qName;
            }

            if (localName.equals(TAG_LOCATION)) {
                /* read the attributes of the location */
                String city = attributes.getValue("", ATTRIBUTE_LOCAL_NAME_CITY);
                // getValue("", name) looks the attribute up by empty namespace URI and local name.
                // A missing attribute yields null, which is stored in the Location as it is.
                String state = attributes.getValue("", ATTRIBUTE_LOCAL_NAME_STATE);
                String cityId = attributes.getValue("", ATTRIBUTE_LOCAL_NAME_CITYID);

                Location location = new Location(city, state, cityId);
                if (mLocations == null) {
                    mLocations = new Vector<Location>();
                }
                mLocations.add(location);
            }
        }

        /**
         * Throws DataNotFoundException when no location element was parsed. Otherwise it returns
         * the handler's own vector directly.
         */
        public Vector<Location> getLocations() throws DataNotFoundException {
            if (mLocations == null) {
                throw new DataNotFoundException();
            }
            return mLocations;
        }
    }

    /**
     * SAX parser handler that stores the result of a weatherdata query into a
     * set of internal handler structures.
     * 
     */
    public static class WeatherSetHandler extends DefaultHandler {
        /**
         * Created once per handler and filled as parsing goes, so getWeatherSet returns whatever
         * was built even if the parse stopped early.
         */
        private final WeatherSet mWeatherSet;

        /* parser states */
        private boolean mParsingLocal = false;
        private boolean mParsingCurrent = false;
        private boolean mParsingDaytime = false;
        private boolean mParsingForecast = false;
        /**
         * The 1-based number of the day being parsed. It is reset to 0 at forecast and set to the
         * list size after each day is added, so the third day gives 3.
         */
        private int mParsingDayNbr = 0;

        /**
         * Stack of the currently open element names. Its size is the nesting depth that
         * characters() uses to decide what a text belongs to; for example root, local, city gives
         * size 3.
         */
        private final Vector<String> mTags;

        /* Tags, keys and constants */
        private static final String TAG_LOCAL = "local";
        private static final String TAG_CITY = "city";
        private static final String TAG_STATE = "state";
        private static final String TAG_LATITUDE = "lat";
        private static final String TAG_LONGITUDE = "lon";
        private static final String TAG_CURRENT_CONDITIONS = "currentconditions";
        private static final String TAG_CURRENT_GMT_OFFSET = "currentGmtOffset";
        private static final String TAG_TEMPERATURE = "temperature";
        private static final String TAG_REALFEEL = "realfeel";
        private static final String TAG_WEATHER_ICON = "weathericon";
        private static final String TAG_FORECAST_URL = "url";

        private static final String TAG_FORECAST = "forecast";
        private static final String TAG_DAY = "day";

        private static final String TAG_DAYTIME = "daytime";
        private static final String TAG_NIGHT_TIME = "nighttime";
        private static final String TAG_HIGH_TEMPERATURE = "hightemperature";
        private static final String TAG_LOW_TEMPERATURE = "lowtemperature";
        private static final String TAG_REALFEEL_HIGH_TEMPERATURE = "realfeelhigh";
        private static final String TAG_REALFEEL_LOW_TEMPERATURE = "realfeellow";

        public WeatherSetHandler() {
            mTags = new Vector<String>();
            mWeatherSet = new WeatherSet();
        }

        @Override
        public void endDocument() throws SAXException {
        }

        /**
         * Keeps track of current entry path and sets parser state. This, in
         * combination with the characters() method effectively populates the
         * WeatherSet
         */
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            if (!IS_ANDROID_VM && (localName.length() == 0)) {
                localName = qName;
            }

            // Pushed before the state checks and popped at the end of endElement, so the stack
            // always mirrors the open elements.
            mTags.addElement(localName);

            // parser states are only switched on here and in endElement()
            if (localName.equals(TAG_LOCAL)) {
                mParsingLocal = true;
            } else if (localName.equals(TAG_CURRENT_CONDITIONS)) {
                mParsingCurrent = true;
                // The new CurrentCondition must exist before its child elements deliver text,
                // because characters() writes into it directly.
                mWeatherSet.setWeatherCurrentCondition(new CurrentCondition());
            } else if (localName.equals(TAG_FORECAST)) {
                mParsingForecast = true;
                mParsingDayNbr = 0;
            } else if (localName.equals(TAG_DAY)) {
                // Each day element appends a new ForecastCondition and records the new list size
                // as the day number used by depth-4 url text.
                mWeatherSet.getWeatherForecastConditions().add(new ForecastCondition());
                mParsingDayNbr = mWeatherSet.getWeatherForecastConditions().size();
            } else if (localName.equals(TAG_DAYTIME)) {
                // Only daytime turns this flag on. nighttime and the end of either block turn it
                // off, so depth-5 values outside a daytime block go to the night period.
                mParsingDaytime = true;
            } else if (localName.equals(TAG_NIGHT_TIME)) {
                mParsingDaytime = false;
            }
        }

        /**
         * Parses the text content of the element at the current path. Populates
         * a WeatherSet as a side-effect
         * <p>
         * The meaning of a tag depends on its depth in the document.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // check for empty text
            boolean hasInfo = false;
            // SAX may deliver text in several chunks, and whitespace between elements arrives as
            // chunks too. A chunk holding only whitespace is ignored; the scan runs from the end
            // and stops at the first non-whitespace character.
            for (int i = start + length - 1; i >= start; i--) {
                if (!Character.isWhitespace(ch[i])) {
                    hasInfo = true;
                    break;
                }
            }
            if (!hasInfo) {
                return;
            }

            // Depth 3 holds direct children of local, currentconditions or forecast, for example
            // root/local/city. Whichever block flag is set picks the target.
            if (mTags.size() == 3) {
                if (mParsingLocal) {
                    String tag = mTags.lastElement();
                    if (tag.equals(TAG_CURRENT_GMT_OFFSET)) {
                        // Float.valueOf accepts fractional offsets such as 5.5. Text it cannot
                        // parse throws NumberFormatException out of the parse.
                        mWeatherSet.setCurrentGmtOffset(Float.valueOf(new String(ch, start, length)));
                    } else if (tag.equals(TAG_CITY)) {
                        mWeatherSet.setLocationName(new String(ch, start, length));
                    } else if (tag.equals(TAG_STATE)) {
                        mWeatherSet.setLocationState(new String(ch, start, length));
                    } else if (tag.equals(TAG_LATITUDE)) {
                        mWeatherSet.setLocationLatitude(new String(ch, start, length));
                    } else if (tag.equals(TAG_LONGITUDE)) {
                        mWeatherSet.setLocationLongitude(new String(ch, start, length));
                    }
                } else if (mParsingCurrent) {
                    String tag = mTags.lastElement();
                    if (tag.equals(TAG_TEMPERATURE)) {
                        // Integer.parseInt, here and below, rejects text with surrounding spaces
                        // or a decimal point such as "21.5". Its NumberFormatException ends the
                        // parse.
                        mWeatherSet.getWeatherCurrentCondition().setTemperature(
                                Integer.parseInt(new String(ch, start, length)));
                    } else if (tag.equals(TAG_REALFEEL)) {
                        mWeatherSet.getWeatherCurrentCondition().setRealFeel(
                                Integer.parseInt(new String(ch, start, length)));
                    } else if (tag.equals(TAG_WEATHER_ICON)) {
                        mWeatherSet.getWeatherCurrentCondition().setWeatherType(
                                Integer.parseInt(new String(ch, start, length)));
                    } else if (mTags.lastElement().equals(TAG_FORECAST_URL)) {
                        // URL text is appended to what is already stored instead of replacing it,
                        // so a URL split over several characters() calls is rebuilt in full.
                        mWeatherSet.setCurrentURL(mWeatherSet.getCurrentURL().concat(
                                new String(ch, start, length)));
                    }
                } else if (mParsingForecast) {
                    if (mTags.lastElement().equals(TAG_FORECAST_URL)) {
                        mWeatherSet.setExtendedForecastURL(mWeatherSet.getExtendedForecastURL()
                                .concat(new String(ch, start, length)));
                    }
                }
            } else if (mTags.size() == 4) {
                // Depth 4 is a url inside a day, for example root/forecast/day/url. It is stored
                // under the current day number.
                if (mParsingForecast && mTags.lastElement().equals(TAG_FORECAST_URL)) {
                    mWeatherSet.setForecastURL(mParsingDayNbr, mWeatherSet
                            .getForecastURL(mParsingDayNbr)
                            + new String(ch, start, length));
                }
            } else if (mTags.size() == 5) {
                // Depth 5 is a value inside the daytime or nighttime block of a day, for example
                // root/forecast/day/daytime/hightemperature. mParsingDaytime picks the period.
                String tag = mTags.lastElement();
                if (tag.equals(TAG_WEATHER_ICON)) {
                    if (mParsingDaytime) {
                        mWeatherSet.getLastWeatherForecastCondition().getDaytime().setWeatherType(
                                Integer.parseInt(new String(ch, start, length)));
                    } else {
                        mWeatherSet.getLastWeatherForecastCondition().getNighttime().setWeatherType(
                                Integer.parseInt(new String(ch, start, length)));
                    }
                } else if (tag.equals(TAG_HIGH_TEMPERATURE)) {
                    if (mParsingDaytime) {
                        mWeatherSet.getLastWeatherForecastCondition().getDaytime()
                                .setHighTemperature(Integer.parseInt(new String(ch, start, length)));
                    } else {
                        mWeatherSet.getLastWeatherForecastCondition().getNighttime()
                                .setHighTemperature(Integer.parseInt(new String(ch, start, length)));
                    }
                } else if (tag.equals(TAG_LOW_TEMPERATURE)) {
                    if (mParsingDaytime) {
                        mWeatherSet.getLastWeatherForecastCondition().getDaytime()
                                .setLowTemperature(Integer.parseInt(new String(ch, start, length)));
                    } else {
                        mWeatherSet.getLastWeatherForecastCondition().getNighttime()
                                .setLowTemperature(Integer.parseInt(new String(ch, start, length)));
                    }
                } else if (tag.equals(TAG_REALFEEL_HIGH_TEMPERATURE)) {
                    if (mParsingDaytime) {
                        mWeatherSet.getLastWeatherForecastCondition().getDaytime()
                                .setRealFeelHighTemperature(
                                        Integer.parseInt(new String(ch, start, length)));
                    } else {
                        mWeatherSet.getLastWeatherForecastCondition().getNighttime()
                                .setRealFeelHighTemperature(
                                        Integer.parseInt(new String(ch, start, length)));
                    }
                } else if (tag.equals(TAG_REALFEEL_LOW_TEMPERATURE)) {
                    if (mParsingDaytime) {
                        mWeatherSet.getLastWeatherForecastCondition().getDaytime()
                                .setRealFeelLowTemperature(
                                        Integer.parseInt(new String(ch, start, length)));
                    } else {
                        mWeatherSet.getLastWeatherForecastCondition().getNighttime()
                                .setRealFeelLowTemperature(
                                        Integer.parseInt(new String(ch, start, length)));
                    }
                }
            }
        }

        /**
         * Mark the end of a block in the document, reverses state for parsed
         * blocks.
         * 
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (!IS_ANDROID_VM && (localName.length() == 0)) {
                localName = qName;
            }
            // Resets the flag of the block that ends, so later text is no longer routed into that
            // block.
            if (localName.equals(TAG_LOCAL) || localName.equals(TAG_LOCAL)) {
                mParsingLocal = false;
            } else if (localName.equals(TAG_CURRENT_CONDITIONS)) {
                mParsingCurrent = false;
            } else if (localName.equals(TAG_DAY)) {
                // the end of a day changes no parser state
            } else if (localName.equals(TAG_DAYTIME) || localName.equals(TAG_NIGHT_TIME)) {
                // Leaving daytime or nighttime clears the flag, so a later block counts as night
                // until daytime opens again.
                mParsingDaytime = false;
            }

            // Pops the element pushed in startElement. Without this the depth checks in
            // characters() would drift after the first closed element.
            mTags.removeElementAt(mTags.size() - 1);

        }

        public WeatherSet getWeatherSet() {
            return mWeatherSet;
        }
    }

    /**
     * Builds the XML request url that searches for a city
     * 
     * @param searchTerm the name of the city to be searched
     * @param removeLanguage true to leave out the language id
     * @return url
     */
    public String buildFindCityXmlRequestUrl(String searchTerm, boolean removeLanguage) {
        // Explicit check, so a null term fails with a clear message instead of failing inside
        // indexOf.
        if (searchTerm == null) {
            throw new NullPointerException("searchTerm must not be null");
        }

        // search term not use after / in name for find city
        int nameEnd = searchTerm.indexOf('/');
        // Only the part before the first '/' is searched; for example "Lund / Sweden" becomes
        // "Lund".
        if (nameEnd != -1) {
            searchTerm = searchTerm.substring(0, nameEnd).trim();
        }

        // step 1 - encode search argument
        String cityIdStringEncoded;

        try {
            // URLEncoder turns spaces into '+' and escapes other reserved characters; for example
            // "New York" becomes "New+York".
            cityIdStringEncoded = URLEncoder.encode(searchTerm, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback, which escapes only spaces, is not
            // expected to run.
            cityIdStringEncoded = searchTerm.replace(" ", "%20");
        }

        // step 2 - and the url
        StringBuilder sb = new StringBuilder();
        // The host can be overridden for the whole JVM through the system property. The result has
        // the form host/sonyericsson2/city-find.asp?location=Lund.
        sb.append(System.getProperty(URL_HOST_PROPERTY, URL_HOST)).append('/').append(PATH_CITYFIND).append('?').append(
                QUERY_KEY_LOCATION).append('=').append(cityIdStringEncoded);
        // getLocations asks first with the language id and, if nothing is found, asks again
        // without it.
        if (!removeLanguage) {
            sb.append("&langid=").append(getLanguageCode());
        }

        return sb.toString();
    }
    
    public static int getLanguageCode() {
        // The table is rebuilt on every call. It maps language or language_country codes to the
        // service's numeric language ids.
        HashMap<String, Integer> defaultLanguage = new HashMap<String, Integer>();
        defaultLanguage.put("en", 1);
        defaultLanguage.put("es", 2);
        defaultLanguage.put("fr", 3);
        defaultLanguage.put("da", 4);
        defaultLanguage.put("pt", 5);
        defaultLanguage.put("nl", 6);
        defaultLanguage.put("nb", 7);
        defaultLanguage.put("it", 8);
        defaultLanguage.put("de", 9);
        defaultLanguage.put("sv", 10);
        defaultLanguage.put("fi", 11);
        defaultLanguage.put("zh_HK", 12);
        defaultLanguage.put("zh_CN", 13);
        defaultLanguage.put("zh_TW", 14);
        defaultLanguage.put("sk", 17);
        defaultLanguage.put("ro", 18);
        defaultLanguage.put("cs", 19);
        defaultLanguage.put("hu", 20);
        defaultLanguage.put("pl", 21);
        defaultLanguage.put("ca", 22);
        defaultLanguage.put("hi", 24);
        defaultLanguage.put("ru", 25);
        defaultLanguage.put("ar", 26);
        defaultLanguage.put("el", 27);
        defaultLanguage.put("en_GB", 28);
        defaultLanguage.put("ja", 29);
        defaultLanguage.put("ko", 30);
        defaultLanguage.put("tr", 31);
        defaultLanguage.put("fr_CA", 32);
        defaultLanguage.put("iw", 33);
        
        String mLang = Locale.getDefault().getLanguage();
        String mCountry = Locale.getDefault().getCountry();
        // The full language_country key is tried before the bare language. For example, fr with CA
        // gives fr_CA and 32, fr with FR falls back to fr and 3, and unknown languages get 1.
        Integer mCode = defaultLanguage.get(mLang + "_" + mCountry);
        if (mCode == null) {
            mCode = defaultLanguage.get(mLang);
        }
        return (mCode == null) ? 1 : mCode;
    }

    /**
     * Gets data for latitude and longitude
     */
    private String buildWeatherdataXmlRequestUrl(String latitude, String longitude) {
        // Both coordinates are required. getWeatherdata catches this and reports it as
        // DataNotFoundException.
        if ((latitude == null) || (longitude == null)) {
            throw new NullPointerException("neither latitude(" + latitude + ") nor longitude("
                    + longitude + ") must not be null");
        }
        final StringBuilder sb = new StringBuilder();

        // Coordinates are appended without encoding; for example a metric request under a German
        // locale ends in ?slat=55.7&slon=13.2&metric=1&langid=9.
        sb.append(System.getProperty(URL_HOST_PROPERTY, URL_HOST)).append('/').append(PATH_SE2_WEATHERDATA).append('?').append(
                QUERY_KEY_LATITUDE).append('=').append(latitude).append('&').append(
                QUERY_KEY_LONGITUDE).append('=').append(longitude).append('&').append(
                QUERY_KEY_METRIC).append('=').append(mUnitFormat).append("&langid=").append(getLanguageCode());

        return sb.toString();
    }

    /**
     * Gets data for a city id
     */
    private String buildWeatherdataXmlRequestUrl(String cityId) {
        if (cityId == null) {
            throw new NullPointerException("cityId must not be null");
        }
        final StringBuilder sb = new StringBuilder();
        // Same form as the coordinate request, but with location=cityId. The id is also appended
        // unencoded.
        sb.append(System.getProperty(URL_HOST_PROPERTY, URL_HOST)).append('/').append(PATH_SE2_WEATHERDATA).append('?').append(
                QUERY_KEY_LOCATION).append('=').append(cityId).append('&').append(
                        QUERY_KEY_METRIC).append('=').append(mUnitFormat).append("&langid=").append(getLanguageCode());

        return sb.toString();
    }

    /**
     * Queries an XML protocol for a list of locations matching a free text
     * search
     */
    public Vector<Location> getLocations(String searchTerm) throws DataNotFoundException {
        // One handler serves both attempts. Its vector is still null when the retry starts,
        // because the retry runs only when nothing was found.
        FindCityHandler handler = new FindCityHandler();

        try {
            String queryUrl = buildFindCityXmlRequestUrl(searchTerm, false);
            parseXml(queryUrl, handler);
            // Called only so that it throws DataNotFoundException when the first reply held no
            // location element; its result is ignored.
            handler.getLocations();
        } catch (DataNotFoundException e) {
            // nothing found with the language id, retry without it
            String queryUrl = buildFindCityXmlRequestUrl(searchTerm, true);
            // Failures of the retry are swallowed. The final getLocations call then throws
            // DataNotFoundException if nothing was found.
            try{
                parseXml(queryUrl, handler);
            }catch(RuntimeException doh){
                handleExceptionHelper(doh);
            }
        }catch (Exception e) {
            // Any other failure is swallowed here, including network errors wrapped by parseXml
            // and a null search term, and no retry follows.
            handleExceptionHelper(e);
        }
        // Returns whatever the handler gathered, so a reply that broke off after some locations
        // still yields those locations. If there are none, it throws DataNotFoundException.
        return handler.getLocations();
    }

    /**
     * Queries the XML protocol for an update that matches latitude, longitude
     * <p>
     * Fails if any members of the location relevant (city, latitude,
     * longitude) are not set
     * 
     * @throws DataNotFoundException if no complete location was found
     */
    public Location getLocation(String latitude, String longitude) throws DataNotFoundException {
        // Any failure of the lookup arrives as DataNotFoundException and is passed on. A set that
        // was only partly filled is checked below instead.
        WeatherSet w = getWeatherdata(latitude, longitude);

        Location l = null;
        // The assignment inside the condition fetches the location once and skips the checks when
        // the set or its location is null.
        if ((w != null) && ((l = w.getLocation()) != null)) {
            // Coordinates are required as well, so a location known only by city name is rejected.
            if ((l.getCity() != null) && (l.getLatitude() != null) && (l.getLongitude() != null)) {
                return l;
            }
        }
        throw new DataNotFoundException();
    }

    /**
     * Queries the XML protocol for updated Data about the Location
     */
    public WeatherSet getWeatherdata(String latitude, String longitude) throws DataNotFoundException {
        // Any failure, including a null argument, is thrown as a DataNotFoundException.
        WeatherSetHandler handler = new WeatherSetHandler();

        try {
            String queryUrl = buildWeatherdataXmlRequestUrl(latitude, longitude);
            parseXml(queryUrl, handler);
        } catch (Exception e) {
            // Every failure is wrapped, so callers see one checked exception type and the cause
            // stays available through getCause.
            throw new DataNotFoundException(e);
        }
        return handler.getWeatherSet();
    }

    /**
     * Queries the XML protocol for updated Data about the Location
     * <p>
     * A single city id is enough for this to work
     */
    public WeatherSet getWeatherdata(String cityId) throws DataNotFoundException {
        WeatherSetHandler handler = new WeatherSetHandler();

        try {
            String queryUrl = buildWeatherdataXmlRequestUrl(cityId);
            parseXml(queryUrl, handler);
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        }
        // Reached only when the parse finished without error; the set holds everything the reply
        // contained.
        return handler.getWeatherSet();
    }

    /**
     * Parses weather data from a test XML stream
     */
    public WeatherSet parseTestXML(FileInputStream stream) {
        // Same parser setup as parseXml, but it reads a local stream instead of a URL.
        WeatherSetHandler handler = new WeatherSetHandler();

        try {
            final SAXParserFactory spf = SAXParserFactory.newInstance();

            final SAXParser sp = spf.newSAXParser();

            final XMLReader xr = sp.getXMLReader();
            disableExternalEntities(xr);

            xr.setContentHandler(handler);

            // The stream is not closed here; the caller keeps ownership of it.
            xr.parse(new InputSource(stream));

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // Errors are only printed, so the result may hold partial data or nothing. No exception
        // reaches the caller.
        return handler.getWeatherSet();
    }

    private static final boolean LOG_ERROR = false;
    private static final boolean DEBUG = false;

    /**
     * True when running on the Android VM, which does not set java.version.
     * Elsewhere the tag name may come as qName with an empty localName.
     */
    private static final boolean IS_ANDROID_VM = System.getProperty("java.version", "0").equals("0");

    // errors are ignored
    private void handleExceptionHelper(Exception e) {
    }

    /**
     * Turns off resolving of external entities where the parser supports it.
     */
    private static void disableExternalEntities(XMLReader xmlReader) {
        // Each feature is set in its own try, so a parser that rejects the first still gets the
        // second. SAXNotRecognizedException and SAXNotSupportedException both extend SAXException.
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (SAXException e) {
            // feature not supported by this parser
        }
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // feature not supported by this parser
        }
    }

    /**
     * Parses a string that gives URL of an xml file and a SAX handler that can
     * represent the result of parsing that specific xml file
     * <p>
     * Any error is rethrown as a RuntimeException.
     */
    private void parseXml(String queryUrl, DefaultHandler handler) {
        // Declared outside the try so the finally block can close it.
        InputStream in = null;
        try {
            final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            final SAXParser saxParser = saxParserFactory.newSAXParser();
            final XMLReader xmlReader = saxParser.getXMLReader();
            disableExternalEntities(xmlReader);
            xmlReader.setContentHandler(handler);

            // A malformed query string throws MalformedURLException here, before any network
            // access.
            URL url = new URL(queryUrl);

            // new URLConnection so that we can set connect timeout otherwise
            // would have hang
            URLConnection conn = url.openConnection();
            // Both timeouts are 30,000 ms. A stalled server then ends in a SocketTimeoutException,
            // which is an IOException and is rethrown below.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            in = conn.getInputStream();

            // The handler is driven synchronously, so it holds the complete result when parse
            // returns.
            xmlReader.parse(new InputSource(in));

        } catch (MalformedURLException e) {
            // Checked exceptions are wrapped as RuntimeException, so callers catch Exception or
            // RuntimeException rather than each type.
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Closed on both success and failure. An error while closing is ignored so that it
            // cannot hide the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Expects UNIT_FORMAT_IMPERIAL or UNIT_FORMAT_METRIC. The value is sent as it is in later
     * weather requests, but not in city searches.
     */
    public void setUnitFormat(int unitType) {
        mUnitFormat = unitType;
    }

}
