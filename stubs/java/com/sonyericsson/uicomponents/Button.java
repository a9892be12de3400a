/*
 * Stand-in for the maker's UI component library: an invisible touch area. Down inside presses
 * it, up inside clicks it, and up, cancel or leaving releases it.
 */
package com.sonyericsson.uicomponents;

import android.content.Context;
import android.graphics.Rect;

public class Button extends Component {
    private final Rect mTouchPadding = new Rect();
    private boolean mSkipReleaseOnClick;
    private boolean mPressed;

    public Button(Context context) {
    }

    public Button(Context context, float width, float height) {
        setSize(width, height);
    }

    public void onPress(float x, float y) {
    }

    public void onRelease(float x, float y) {
    }

    public void onClick(float x, float y) {
    }

    /** When set, a press that moved off the button still clicks on up, and no release comes. */
    public void setSkipReleaseOnClick(boolean skip) {
        mSkipReleaseOnClick = skip;
    }

    /** Extends the touch area beyond the bounds. */
    public void setTouchPadding(int left, int top, int right, int bottom) {
        mTouchPadding.set(left, top, right, bottom);
    }

    boolean hits(float x, float y) {
        float left = getScreenX();
        float top = getScreenY();
        return x >= left - mTouchPadding.left && x < left + getWidth() + mTouchPadding.right
                && y >= top - mTouchPadding.top && y < top + getHeight() + mTouchPadding.bottom;
    }

    void down(float x, float y) {
        mPressed = true;
        onPress(x - getScreenX(), y - getScreenY());
    }

    void moveTo(float x, float y) {
        if (mPressed && !mSkipReleaseOnClick && !hits(x, y)) {
            mPressed = false;
            onRelease(x - getScreenX(), y - getScreenY());
        }
    }

    void up(float x, float y, boolean finished) {
        if (mPressed) {
            mPressed = false;
            float localX = x - getScreenX();
            float localY = y - getScreenY();
            if (finished && (mSkipReleaseOnClick || hits(x, y))) {
                if (!mSkipReleaseOnClick) {
                    onRelease(localX, localY);
                }
                onClick(localX, localY);
            } else {
                onRelease(localX, localY);
            }
        }
    }
}
