/*
 * Shows a small status line that pairs a network-error icon with a text label, such as how long
 * ago the data was last updated. The constructor records once whether the locale's alphabet reads
 * right to left and sets the label's pivot to match. layout pins the icon near the top corner on
 * the reading-start side and places the label beside it, with a gap of 15% of the icon width.
 * Automatic mirroring is turned off for both children because this class positions them per
 * direction itself.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.LocalTime;
import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

public class NetworkErrorStatus extends Component {

    private final boolean mIsRtlLanguage;
    private final Image mIcon;
    private final WeatherLabel mLabel;
    private Context mContext;

    public NetworkErrorStatus(Context context) {
        mContext = context;
        mIsRtlLanguage = BidiUtils.isRtlAlphabet(context);
        Resources res = context.getResources();

        mIcon = new Image(BitmapFactory.decodeResource(res,
                R.drawable.a_no_network_connection_error_shape_small));
        addChild(mIcon);

        mLabel = new WeatherLabel();
        mLabel.setTextSize(res, R.dimen.w_text_small);

        mIcon.setPreventLayoutMirroring(true);
        mLabel.setPreventLayoutMirroring(true);

        if (mIsRtlLanguage) {
            // The pivot goes on the label edge that faces the icon: the right edge for
            // right-to-left text and the left edge otherwise.
            mLabel.setPivotPoint(1f, 0.5f);
        } else {
            mLabel.setPivotPoint(0f, 0.5f);
        }

        addChild(mLabel);
    }

    public String getText() {
        return mLabel.getText();
    }

    public void setText(String text) {
        mLabel.setText(text);
    }

    public void setText(Resources res, int stringId) {
        setText(res.getString(stringId));
    }

    public void setLastUpdatedText(long lastUpdated, float currentGmtOffset) {
        setText(getLastUpdatedText(lastUpdated, currentGmtOffset));
    }

    private String getLastUpdatedText(long lastUpdated, float currentGmtOffset) {
        // The empty string is returned when the hour difference is -1, when the offset is the
        // Integer.MIN_VALUE marker, or when the day difference is -1.
        String lastUpdatedStr = "";
        long currentTime = System.currentTimeMillis();
        int hourDiff = LocalTime.getHourDiff(lastUpdated, currentTime);

        if (hourDiff != -1
                && currentGmtOffset != Integer.MIN_VALUE) {
            // Hours are reported within six hours, or at any time on the same local date;
            // otherwise days. For example, an update 8 hours ago that fell on the previous local
            // date takes the days branch.
            if (hourDiff <= 6
                    || LocalTime.isSameDate(lastUpdated, currentTime,
                            currentGmtOffset)) {
                // A zero-hour difference is shown as 1, so the message never reads 0 hours.
                if (hourDiff == 0) {
                    hourDiff = 1;
                }
                // hourDiff serves both as the plural selector and as the format argument.
                lastUpdatedStr = mContext.getResources().getQuantityString(
                        R.plurals.last_updated_hours,
                        hourDiff,
                        hourDiff);
            } else {
                int dayDiff = LocalTime.getDayDiff(
                        lastUpdated,
                        currentTime,
                        currentGmtOffset);

                if (dayDiff != -1) {
                    lastUpdatedStr = mContext.getResources().getQuantityString(
                            R.plurals.last_updated_days,
                            dayDiff,
                            dayDiff);
                }
            }
        }
        return lastUpdatedStr;
    }

    @Override
    protected void layout(Component basedOn, float basedOnPivotX, float basedOnPivotY,
            float myPivotX, float myPivotY, boolean resizeToFit) {
        // The base layout runs first so this component's own bounds are set before the children
        // are placed relative to it.
        super.layout(basedOn, basedOnPivotX, basedOnPivotY, myPivotX, myPivotY, resizeToFit);

        if (mIsRtlLanguage) { // right-to-left layout
            // The icon's top-right corner goes at 98%/2% of this component. The label's right edge
            // then meets the icon's left edge on the label's centre line, and the label moves a
            // further 15% of the icon width away from it.
            mIcon.layoutInside(this, 0.98f, 0.02f, 1.0f, 0.0f);

            mLabel.layout(mIcon, 0.0f, 0.5f, 1.0f, mLabel.getCenterlinePivot());
            mLabel.move(-0.15f * mIcon.getWidth(), 0);
        } else { // left-to-right layout
            // This mirrors the right-to-left case: the icon's top-left corner goes at 2%/2%, and
            // the label starts at the icon's right edge plus the gap.
            mIcon.layoutInside(this, 0.02f, 0.02f, 0.0f, 0.0f);
            mLabel.layout(mIcon, 1.0f, 0.5f, 0.0f, mLabel.getCenterlinePivot());
            mLabel.move(0.15f * mIcon.getWidth(), 0);
        }
    }
}
