/*
 * Gives press feedback to a rectangular touch area. The rectangle owns an inner button of the same
 * size, and that button forwards its press, release and click events back to this class. On press,
 * the representation component gets the highlight color filter; when no representation was given,
 * the rectangle itself is tinted translucent white. Release undoes whichever change press made,
 * and both redraw the host view. Subclasses supply what a click does.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.uicomponents.Button;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Rectangle;

public abstract class HighlightButton extends Rectangle {

    private final Component mRepresentation;
    private Button mButton;
    private final View mView;

    public HighlightButton(Context c, View view) {
        this(c, view, null);
    }

    public HighlightButton(Context c, View view, Component representation) {
        mView = view;
        mRepresentation = representation;
        // Color 0 is fully transparent, so without a representation the rectangle shows only while
        // it is pressed.
        setColor(0);
        // createButton runs inside the constructor and reads getWidth and getHeight at that
        // moment; setSize keeps the button matched to later size changes.
        mButton = createButton(c);
        addChild(mButton);
    }

    public void onPress(float x, float y) {
        if (mRepresentation != null) {
            mRepresentation.getPaint().setColorFilter(Elements.getHighlightFilter());
        } else {
            setColor(0x4fffffff);
        }
        mView.invalidate();
    }

    public abstract void onClick(float x, float y);

    public void onRelease(float x, float y) {
        if (mRepresentation != null) {
            mRepresentation.getPaint().setColorFilter(null);
        } else {
            setColor(0);
        }
        mView.invalidate();
    }

    public Button getButton() {
        return mButton;
    }

    public void setSize(float width, float height) {
        super.setSize(width, height);
        // Guards against calls made before createButton has assigned mButton.
        if (mButton != null) {
            mButton.setSize(width, height);
        }
    }

    protected Button createButton(Context c) {
        // Each forwarded event goes to the outer instance, so overriding onPress, onRelease or
        // onClick here changes the button's behaviour.
        return new Button(c, getWidth(), getHeight()) {
            @Override
            public void onPress(float x, float y) {
                HighlightButton.this.onPress(x, y);
            }

            @Override
            public void onRelease(float x, float y) {
                HighlightButton.this.onRelease(x, y);
            }

            @Override
            public void onClick(float x, float y) {
                HighlightButton.this.onClick(x, y);
            }
        };
    }
}
