/*
 * Holds the string identifiers that the wide weather widget's components share. Layouts tag
 * components with these values through setId and look them up again through findById. The class
 * holds only constants and cannot be instantiated.
 */
package com.sonyericsson.advancedwidget.weather.wide;

public final class Id {
    //Weather group
    public static final String WEATHER_CONTAINER = "WeatherGroup";

    // Setup screen
    public static final String SETUP_SCREEN = "SetupScreen";
    /**
     * Ids are compared as plain strings, so each value must stay distinct from every other value
     * in the same component tree.
     */
    public static final String SETTINGS_BUTTON = "SettingsButton";

    // Weather screen
    public static final String NETWORK_ERROR = "NetworkError";
    public static final String PRELOADING_INDICATOR = "PreloadingIndicator";
    public static final String LOADING_INDICATOR = "LoadingIndicator";

    // Layouts
    public static final String CURRENT_WEATHER = "CurrentWeather";
    public static final String DAY_NIGHT_LAYOUT = "DayNightLayout";
    public static final String THREE_DAY_LAYOUT = "ThreeDayLayout";
    public static final String FIFTEEN_DAY_LAYOUT = "FifteenDayLayout";

    // Three-day widgets
    public static final String THREE_DAY_OVERLAY = "ThreeDayOverlay";
    /**
     * These three ids tag the per-day containers in ThreeDayLayout, which hold forecast days 1, 2
     * and 3 from left to right.
     */
    public static final String THREE_DAY_PLATE_1 = "ThreeDayPlate1";
    public static final String THREE_DAY_PLATE_2 = "ThreeDayPlate2";
    public static final String THREE_DAY_PLATE_3 = "ThreeDayPlate3";
    public static final String THREE_DAY_LINK_1 = "ThreeDayLink1";
    public static final String THREE_DAY_LINK_2 = "ThreeDayLink2";
    public static final String THREE_DAY_LINK_3 = "ThreeDayLink3";

    public static final String THREE_DAY_PLATE_SNAPSHOT = "ThreeDayPlateSnapshot";

    // 15-day widgets
    public static final String FIFTEEN_DAY_MESSAGE = "FifteenDayMessage";
    public static final String FIFTEEN_DAY_HIGHLIGHT = "FifteenDayHighlight";
    public static final String FIFTEEN_DAY_PREFIX = "FifteenDayPrefix";

    public static final String FIFTEEN_DAY_LINK = "FifteenDayLink";
    public static final String FIFTEEN_DAY_PLATE_SNAPSHOT = "FifteenDayPlateSnapshot";

    /**
     * The stored value is "Degree", not the constant's name, so any code matching on the string
     * must use "Degree".
     */
    public static final String TEMPERATURE = "Degree";
    public static final String CITY = "City";

    // Day-night widgets
    public static final String DAY_NIGHT_PLATE_DAY = "DayNightPlateDay";
    public static final String DAY_NIGHT_PLATE_NIGHT = "DayNightPlateNight";
    public static final String DAY_NIGHT_LINK = "DayNightLink";

    public static final String CONDITION_ANIMATION = "ConditionAnimation";
    public static final String CONDITION_NAME = "Condition";

    public static final String BOTTOM_PLATE = "BottomPlate";
    public static final String BOTTOM_PLATE_LEFT_LABEL = "BottomPlateLeftLabel";
    public static final String BOTTOM_PLATE_RIGHT_LABEL = "BottomPlateRightLabel";

    /**
     * ThreeDayLayout creates an empty image under this id and sets its bitmap on each refresh.
     */
    public static final String BACK_PLATE = "BackPlate";
    public static final String BACK_PLATE_EXTENSION = "BackPlateExtension";

    /**
     * The private constructor prevents instances.
     */
    private Id() { }
}
