package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;

/**
 * Base layout. Contains back plate and bottom plate that are common for all states.
 */
public class BaseLayout extends Container {
    private final Context mContext;
    protected BackplateType mBackplateType;
    private Container mContent;
    public static final int SELECTION_INSET = 4;

    public static final float BACK_PLATE_MARGIN = 0.02f;
    public static final float BOTTOM_PLATE_HEIGHT_LANDSCAPE = 0.35f;
    public static final float BOTTOM_PLATE_HEIGHT_PORTRAIT = 0.3f;

    public static final float BACK_PLATE_OPACITY = 0.9f;
    public static final float BOTTOM_PLATE_TEXT_OFFSET = 0.14f;

    public static final float BACK_PLATE_GRADIENT_BOTTOM = 0.98f;
    public static final int DEFAULT_TOP_COLOR = 0xbf464646;
    public static final int DEFAULT_BOTTOM_COLOR = 0x5f464646;

    private int mTopColor;
    private int mBottomColor;
    private Bitmap mImage;
    private int mBottomPlateColor;

    /**
     * No children exist yet. layoutComponents() must run before the refresh methods or the plate
     * and label getters are used.
     */
    public BaseLayout(Context context, int backplateType) {
        mBackplateType = new BackplateType(backplateType);
        mContext = context;
    }

    /**
     * Sets the back plate gradient, from top to bottom.
     * Call {@link #refreshBackPlate()} to render.
     *
     * @param topColor The top background gradient color.
     * @param bottomColor The bottom background gradient color.
     */
    public void setBackPlateGradient(final int topColor, final int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
    }

    /**
     * Sets the image on top of the gradient.
     * Call {@link #refreshBackPlate()} to render.
     * @param resId the id to use for the image
     */
    public void setBackPlateImage(final int resId) {
        setBackPlateImage(BitmapUtils.decodeResource(mContext.getResources(), resId));
    }

    /**
     * Sets the image to be cropped on top of the gradient.
     * Call {@link #refreshBackPlate()} to render.
     *
     * @param image the image to use
     */
    public void setBackPlateImage(final Bitmap image) {
        mImage = image;
    }

    /**
     * Refreshes the back plate and bitmaps with the current gradient and image.
     */
    public void refreshBackPlate() {

        // The image is stretched vertically only, and only when it is shorter than the inner
        // height. Width is kept. For example, a 300×100 image with inner height 160 becomes
        // 300×160.
        if (mImage != null && mImage.getHeight() < (int)getInnerHeight()) {
            mImage = Bitmap.createScaledBitmap(mImage, mImage.getWidth(), (int)getInnerHeight(), false);
        }

        // Needs the "BackPlate" child that layoutComponents() adds. Colors never set through
        // setBackPlateGradient() are 0.
        final Image backPlate = (Image)findById(Id.BACK_PLATE);
        backPlate.setBitmap(Elements.createBackPlate(mContext.getResources(), mBackplateType.getResourceId(),
                R.drawable.w_back_plate_gradient_mask, (int)getInnerWidth(), (int)getInnerHeight(),
                0.0f, mTopColor, BACK_PLATE_GRADIENT_BOTTOM, mBottomColor, mImage, 0.5f, 0.5f,
                true, null));
    }

    /**
     * Sets the bottom plate color. Call {@link #refreshBottomPlate()} to render.
     *
     * @param bottomPlateColor the color of the bottom plate.
     */
    public void setBottomPlateColor(int bottomPlateColor) {
        mBottomPlateColor = bottomPlateColor;
    }

    /**
     * Refreshes the bottom plate with the current bottom plate color.
     */
    public void refreshBottomPlate() {
        Resources res = mContext.getResources();
        final Image bottomPlate = (Image)findById(Id.BOTTOM_PLATE);
        // Height is the orientation fraction of the inner height. For example, inner height 200
        // gives round(200 × 0.3) = 60 in portrait and 70 in landscape.
        bottomPlate.setBitmap(Elements.createBottomPlate(res, (int)getInnerWidth(),
                Math.round((int)getInnerHeight() * getBottomPlateHeight(res)), mBottomPlateColor, null));
    }

    /**
     * Returns the context.
     *
     * @return the context.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Return the content container.
     * The safe inner area for all content is represented by this Container.
     *
     * @return the container safe for all inner content.
     */
    public Container getContent() {
        // Null until layoutComponents() has run.
        return mContent;
    }

    /**
     * Returns the back plate.
     *
     * @return the back plate.
     */
    public Image getBackPlate() {
        return (Image)findById(Id.BACK_PLATE);
    }

    /**
     * Returns the bottom plate.
     *
     * @return the bottom plate.
     */
    public Image getBottomPlate() {
        return (Image)findById(Id.BOTTOM_PLATE);
    }

    /**
     * Returns the bottom left label.
     *
     * @return the bottom left label.
     */
    public WeatherLabel getBottomLeftLabel() {
        return (WeatherLabel)findById(Id.BOTTOM_PLATE_LEFT_LABEL);
    }

    /**
     * Returns the bottom right label.
     *
     * @return the bottom right label.
     */
    public WeatherLabel getBottomRightLabel() {
        return (WeatherLabel)findById(Id.BOTTOM_PLATE_RIGHT_LABEL);
    }

    /**
     * Gets the back plate type.
     *
     * @return the backplate type.
     */
    public BackplateType getBackplateType() {
        return mBackplateType;
    }

    /**
     * Layout all background components.
     */
    public void layoutComponents() {
        // Every call adds a new set of children, so it is meant to run once per instance, after
        // the inner size is known.
        final Resources res = mContext.getResources();
        final int contentWidth = (int)getInnerWidth();
        final int contentHeight = (int)getInnerHeight();
        Image backPlate = new Image(Id.BACK_PLATE);
        Rect margin = Elements.getBackPlatePadding(res, mBackplateType.getResourceId(), null);
        // The back plate is enlarged by the drawable's padding so the area inside the padding
        // equals the inner size. For example, 300×100 inner with 4 on every side gives 308×108.
        backPlate.setSize(margin.left + contentWidth + margin.right, margin.top + contentHeight + margin.bottom);
        backPlate.setMargin(margin);
        backPlate.setOpaque(true);
        addChild(backPlate);
        // A top plate is anchored to the bottom edge and a bottom plate to the top edge. Single
        // and center plates use the default placement.
        switch (mBackplateType.getType()) {
        case BackplateType.TOP_PLATE:
            backPlate.layoutInside(this, 0.5f, 1.0f, 0.5f, 1.0f);
            break;
        case BackplateType.BOTTOM_PLATE:
            backPlate.layoutInside(this, 0.5f, 0.0f, 0.5f, 0.0f);
            break;
        default:
            backPlate.layoutInside(this);
            break;
        }

        // Added after the back plate and before the bottom plate. getContent() returns this
        // container.
        mContent = new Container();
        addChild(mContent);

        Image bottomPlate = new Image(Id.BOTTOM_PLATE);
        Rect bottomPlateMargin = Elements.getBottomPlatePadding(res, null);
        // Sized from the inner size, not the padded back plate size. It is then pinned to the back
        // plate's bottom centre.
        bottomPlate.setSize(contentWidth, Math.round(contentHeight * getBottomPlateHeight(res)));
        addChild(bottomPlate);
        bottomPlate.setMargin(bottomPlateMargin);
        bottomPlate.setPivotPoint(0.5f, 1.0f);
        bottomPlate.layoutInside(backPlate, 0.5f, 1.0f, 0.5f, 1.0f);

        WeatherLabel leftLabel = new WeatherLabel(Id.BOTTOM_PLATE_LEFT_LABEL, null);
        bottomPlate.addChild(leftLabel);
        leftLabel.setPivotPoint(0.0f, 0.5f);
        leftLabel.setTextSize(res, R.dimen.w_text_small);
        leftLabel.layoutInside(bottomPlate, BACK_PLATE_MARGIN, 0.5f);
        leftLabel.move(0.0f, 1.0f);

        WeatherLabel rightLabel = new WeatherLabel(Id.BOTTOM_PLATE_RIGHT_LABEL, null);
        bottomPlate.addChild(rightLabel);
        rightLabel.setPivotPoint(1.0f, 0.5f);
        rightLabel.setTextSize(res, R.dimen.w_text_small);
        rightLabel.layoutInside(bottomPlate, BACK_PLATE_GRADIENT_BOTTOM, 0.5f);
        rightLabel.move(0.0f, 1.0f);
    }

    /**
     * Any orientation other than landscape, including square or undefined, uses the portrait
     * fraction.
     */
    public static float getBottomPlateHeight(Resources res) {
        return isLandscapeOrientation(res)
                ? BOTTOM_PLATE_HEIGHT_LANDSCAPE
                : BOTTOM_PLATE_HEIGHT_PORTRAIT;
    }

    public static boolean isLandscapeOrientation(Resources res) {
        return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
