/*
 * Wraps an int plate position (single, top, center or bottom) and maps it to the matching back
 * plate drawable id.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import com.sonyericsson.advancedwidget.weather.R;

public class BackplateType {
    public static final int SINGLE_PLATE = 0;

    public static final int TOP_PLATE = 1;

    public static final int CENTER_PLATE = 2;

    public static final int BOTTOM_PLATE = 3;

    private int mType;

    public BackplateType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public int getResourceId() {

        int result;
        switch (mType) {
        case BackplateType.SINGLE_PLATE:
            result = R.drawable.w_back_plate;
            break;
        case BackplateType.TOP_PLATE:
            result = R.drawable.w_back_plate_top;
            break;
        case BackplateType.BOTTOM_PLATE:
            result = R.drawable.w_back_plate_bottom;
            break;
        // Any value other than 0, 1 or 3 lands here, so CENTER_PLATE and any out-of-range int both
        // get the center drawable.
        default:
            // center plate
            result = R.drawable.w_back_plate_center;
            break;
        }
        return result;
    }

}
