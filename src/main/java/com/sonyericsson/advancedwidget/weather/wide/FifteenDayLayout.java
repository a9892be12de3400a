/*
 * Builds and refreshes a panel showing a back plate, a faded top highlight and a centred message
 * that pairs a fifteen-day caption with a logo. layout() creates the children and records the
 * inner size. refresh() relies on both: it renders the back plate from the current-weather
 * layout's colors at that recorded size. It then resizes and re-margins the panel to match the
 * current-weather width and the plate padding, and re-positions the highlight and message.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Label;
import com.sonyericsson.uicomponents.util.BitmapUtils;

/**
 * Layout for the 15 day state.
 */
public class FifteenDayLayout extends Container {
    private final Context mContext;
    private final CurrentWeatherLayout mCurrentWeather;
    private int mContentWidth;
    private int mContentHeight;

    /**
     * .ctor.
     *
     * @param id the id of the layout.
     * @param context the context.
     * @param currentWeather the current weather state.
     */
    public FifteenDayLayout(String id, Context context, CurrentWeatherLayout currentWeather) {
        setId(id);
        mContext = context;
        mCurrentWeather = currentWeather;
    }

    public void layout() {
        final Resources res = mContext.getResources();

        Image topHighlight = new Image(res, R.drawable.w_plate_highlight_down);
        topHighlight.setId(Id.FIFTEEN_DAY_HIGHLIGHT);
        topHighlight.setAlphaf(0.35f);

        Container message = new Container();
        message.setId(Id.FIFTEEN_DAY_MESSAGE);

        WeatherLabel fifteenDays = new WeatherLabel(Id.FIFTEEN_DAY_PREFIX,
                res, R.string.fifteen_day_forecast);
        fifteenDays.setTextSize(res, R.dimen.w_text_medium_small);

        Bitmap logo;
        // At medium density the logo goes through the platform decoder directly; every other
        // density uses BitmapUtils instead.
        if (BitmapUtils.getActualDensity() == DisplayMetrics.DENSITY_MEDIUM) {
            logo = BitmapFactory.decodeResource(res, R.drawable.w_accuweather_logo);
        } else {
            logo = BitmapUtils.decodeResource(res, R.drawable.w_accuweather_logo, null);
        }

        Image accuweatherLogo = new Image(logo);

        // Captured before refresh() resizes the panel, so the back plate is always rendered at
        // this original inner size.
        mContentWidth = (int)getInnerWidth();
        mContentHeight = (int)getInnerHeight();

        Image backPlate = new Image(Id.BACK_PLATE);
        addChild(backPlate);

        addChild(topHighlight);
        addChild(message);

        message.addChild(fifteenDays);
        message.addChild(accuweatherLogo);

        // Align the text to the top of the logo
        final float logoPivotBoost = -0.05f;
        fifteenDays.layout(accuweatherLogo, logoPivotBoost,
                0.855f, 1.0f, fifteenDays.getBaselinePivot());

        // The message container is first sized to wrap caption and logo, then its children are
        // laid out within it.
        message.setSizeToChildren();
        message.layoutChildren(0.5f, 0.5f);
    }

    /**
     * Refreshes the layout components.
     */
    public void refresh() {
        // Colors are re-read from the current-weather layout on each call, so this plate follows
        // whatever gradient that layout last held; the top color is blended toward the bottom
        // color twice before use.
        int topColor = Elements.blendARGB(mCurrentWeather.getTopColor(),
                mCurrentWeather.getBottomColor(), 84);
        int bottomColor = mCurrentWeather.getBottomColor();
        int myTopColor = Elements.blendARGB(topColor, bottomColor, 204);
        // This empty Rect is handed to createBackPlate and then read below for the panel's height
        // and bottom margin.
        Rect backPlateMargin = new Rect();
        Image backPlate = ((Image)findById(Id.BACK_PLATE));
        backPlate.setBitmap(Elements.createBackPlate(mContext.getResources(),
                R.drawable.w_back_plate_bottom, 0, mContentWidth, mContentHeight,
                0.0f, myTopColor, 1.0f, bottomColor, backPlateMargin));

        RectF weatherMargin = mCurrentWeather.getMargin();
        // Width matches the current-weather layout, while height adds the plate padding; for
        // example, 100 inner height plus 12 padding gives 112.
        setSize(mCurrentWeather.getWidth(), mContentHeight + backPlateMargin.height());
        setMargin(weatherMargin.left, 0, weatherMargin.right, backPlateMargin.bottom);

        Label fifteenDays = (Label)findById(Id.FIFTEEN_DAY_PREFIX);

        findById(Id.FIFTEEN_DAY_HIGHLIGHT).layoutInside(this, 0.5f, 0.0f, 0.5f, 0.0f);
        // The message is placed at the panel's middle, with its caption's centre line as the
        // vertical pivot.
        findById(Id.FIFTEEN_DAY_MESSAGE).layoutInside(this, 0.5f, 0.5f, 0.5f, fifteenDays.getCenterlinePivot());
    }
}
