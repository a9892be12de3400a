/*
 * Builds the placeholder shown when there is no network connection. The constructor sets the back
 * plate gradient and image and the bottom plate color. layoutComponents runs the base layout,
 * refreshes both plates, then adds an error shape and the no-connection message over the centre.
 * setCity writes the city name into the bottom right label.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;

public class NetworkErrorLayout extends BaseLayout {

    /**
     * The alpha byte is zero, so this bottom plate color is fully transparent.
     */
    private static final int PLATE_COLOR = 0x00005784;
    private static final int TOP_COLOR = 0xe674a2bf;
    private static final int BOTTOM_COLOR = 0xe603405a;

    public NetworkErrorLayout(Context context, int backplateType) {
        super(context, backplateType);

        setBackPlateGradient(TOP_COLOR, BOTTOM_COLOR);
        setBackPlateImage(R.drawable.a_no_network_connection_placeholder);
        setBottomPlateColor(PLATE_COLOR);
    }

    public void setCity(String city) {
        getBottomRightLabel().setText(city);
    }

    public void layoutComponents() {
        super.layoutComponents();

        refreshBackPlate();
        refreshBottomPlate();

        Resources res = getContext().getResources();

        Bitmap shapeBitmap = BitmapFactory.decodeResource(res,
                R.drawable.a_no_network_connection_error_shape);

        // The shape is capped at 90% of the inner height. For example, a 200 px bitmap in a 150 px
        // area gets a factor of 135/200 = 0.675, while shorter bitmaps keep their own size.
        float maxHeight = getInnerHeight() * 0.9f;
        if (shapeBitmap.getHeight() > maxHeight) {
            float scaleFactor = maxHeight / shapeBitmap.getHeight();
            shapeBitmap = BitmapUtils.createScaledBitmap(shapeBitmap, scaleFactor);
        }

        Image errorShape = new Image(shapeBitmap);
        getContent().addChild(errorShape);
        // The shape's own vertical pivot is 0.48 instead of 0.5, which offsets it slightly from
        // the label centred below.
        errorShape.layoutInside(this, 0.5f, 0.5f, 0.5f, 0.48f);

        WeatherLabel errorMessage = new WeatherLabel(res, R.string.no_connection);
        getContent().addChild(errorMessage);
        errorMessage.setTextSize(res, R.dimen.w_text_medium);
        errorMessage.layoutInside(this, 0.5f, 0.5f);
    }
}
