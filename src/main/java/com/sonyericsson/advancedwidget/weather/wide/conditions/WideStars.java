package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Particle;
import com.sonyericsson.uicomponents.ParticleSystem;
import com.sonyericsson.uicomponents.util.BitmapUtils;

import java.util.Random;

/**
 * Draws star bitmaps randomly over the canvas so they are evenly spread.
 */
public class WideStars extends Component implements Recreatable {

    /**
     * Counts and alpha bounds are read in onAddedTo and onRecreate. Set them before adding this
     * component and leave them unchanged, since child indices are derived from them.
     */
    private int mNumStaticLargeStars;
    private int mNumStaticMediumStars;
    private int mNumStaticSmallStars;
    private int mNumAnimatingLargeStars;
    private int mNumAnimatingMediumStars;
    private int mNumAnimatingSmallStars;
    private float mMaxAlphaStaticStars;
    private float mMinAlphaStaticStars;

    // Setup random position to keep an empty area for the moon
    private static final float DEFAULT_MOON_VOID_RADIUS = 0.12f;
    private static final boolean TAP_TO_RANDOMIZE = false;
    private float mMoonVoidPositionX;
    private float mMoonVoidPositionY;
    private float mMoonVoidRadius;

    private final Resources mRes;
    private long mRandomSeed;

    private ParticleSystem mAnimatingStars;
    private Container mStaticStars;
    private RectF mRect;

    /**
     * Initializing the star classes
     *
     * @param res
     * used to get the bitmaps
     * @param randomSeed
     * the seed used to get the position of the stars
     */
    public WideStars(Resources res, long randomSeed) {
        mRes = res;
        mRandomSeed = randomSeed;
        // The radius is a fraction of the component width. For example, 0.12 on a 400 px wide
        // component keeps 48 px clear.
        mMoonVoidRadius = DEFAULT_MOON_VOID_RADIUS;
        // The default bounds span the whole component. The rect holds the relative values passed
        // to layoutInside, not pixels.
        mRect = new RectF(0, 0, 1, 1);
    }

    /**
     * Set all number of stars that is to be animated twinkling
     *
     * @param nbrSmall
     * the nbr of small twinkling stars
     * @param nbrMedium
     * the nbr of medium twinkling stars
     * @param nbrLarge
     * the nbr of large twinkling stars
     */
    public void setNbrAnimatingStars(int nbrSmall, int nbrMedium, int nbrLarge) {
        mNumAnimatingLargeStars = nbrLarge;
        mNumAnimatingMediumStars = nbrMedium;
        mNumAnimatingSmallStars = nbrSmall;
    }

    /**
     * Set all static stars, their number and alpha value
     *
     * @param nbrSmall
     * the nbr of small static stars
     * @param nbrMedium
     * the nbr of medium static stars
     * @param nbrLarge
     * the nbr of large static stars
     * @param minAlpha
     * the lowest alpha value to spread the alpha values
     * @param maxAlpha
     * the highest alpha value to spread the alpha values
     */
    public void setupStaticStars(int nbrSmall, int nbrMedium, int nbrLarge,
            float minAlpha, float maxAlpha) {
        mNumStaticLargeStars = nbrLarge;
        mNumStaticMediumStars = nbrMedium;
        mNumStaticSmallStars = nbrSmall;
        mMinAlphaStaticStars = minAlpha;
        mMaxAlphaStaticStars = maxAlpha;
    }

    /**
     * voidRadiusX is a fraction of the component width and applies on both axes.
     */
    public void setPlacementEmptyArea(float middleX, float middleY, float voidRadiusX) {
        setPlacementEmptyArea(middleX, middleY);
        mMoonVoidRadius = voidRadiusX;
    }

    public void setPlacementEmptyArea(float middleX, float middleY) {
        mMoonVoidPositionX = middleX;
        mMoonVoidPositionY = middleY;
    }

    /**
     * Sets the layout area.
     *
     * @param left
     * X position in the component to start the layout area.
     * @param top
     * Y position in the component to start the layout area.
     * @param width
     * Width of the layout area.
     * @param height
     * Height of the layout area.
     */
    public void setBounds(float left, float top, float width, float height) {
        // These values are used like the moon position: as layoutInside fractions, with each star
        // drawn within this rect.
        mRect = new RectF(left, top, left + width, top + height);
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        // Placement and each star's twinkle parameters all come from this one seeded sequence, so
        // the same seed and counts give the same sky. Any change in count or order shifts every
        // later star.
        Random random = new Random(mRandomSeed);

        mAnimatingStars = new ParticleSystem();
        addChild(mAnimatingStars);

        mStaticStars = new Container();
        addChild(mStaticStars);

        // Keep an Area free for the moon
        Container voidArea = new Container();
        // This temporary child only turns the moon position into coordinates comparable with star
        // positions. It is removed at the end.
        addChild(voidArea);
        voidArea.layoutInside(this, mMoonVoidPositionX, mMoonVoidPositionY);

        // The radius is squared in pixels so distances compare without sqrt. For example, 0.12 of
        // 400 px is 48 px, squared 2304.
        float voidSquareRadius = mMoonVoidRadius * getWidth() * mMoonVoidRadius
                * getWidth();

        for (int i = 0; i < mNumAnimatingSmallStars; i++) {
            mAnimatingStars.addChild(new TwinklingStar(null, random));
        }
        for (int i = 0; i < mNumAnimatingMediumStars; i++) {
            mAnimatingStars.addChild(new TwinklingStar(null, random));
        }
        for (int i = 0; i < mNumAnimatingLargeStars; i++) {
            mAnimatingStars.addChild(new TwinklingStar(null, random));
        }
        for (int i = (mAnimatingStars.getNbrChildren() - 1); i >= 0; i--) {
            Component c = mAnimatingStars.getChild(i);
            boolean isInSquare;
            // Rejection sampling: redraw until the star lies outside the circle. The loop never
            // ends if the circle covers the whole bounds rect.
            do {
                float xRND = mRect.left
                        + random.nextFloat() * (mRect.right - mRect.left);
                float yRND = mRect.top
                        + random.nextFloat() * (mRect.bottom - mRect.top);

                c.layoutInside(this, xRND, yRND);

                float xPos = c.getX() - voidArea.getX();
                float yPos = c.getY() - voidArea.getY();
                isInSquare = xPos * xPos + yPos * yPos < voidSquareRadius;
            } while (isInSquare);
        }


        for (int i = 0; i < mNumStaticSmallStars; i++) {
            mStaticStars.addChild(new TwinklingStar(null, random));
        }
        for (int i = 0; i < mNumStaticMediumStars; i++) {
            mStaticStars.addChild(new TwinklingStar(null, random));
        }
        for (int i = 0; i < mNumStaticLargeStars; i++) {
            mStaticStars.addChild(new TwinklingStar(null, random));
        }
        for (int i = (mStaticStars.getNbrChildren() - 1); i >= 0; i--) {
            Component c = mStaticStars.getChild(i);
            boolean isInSquare;
            do {
                float xRND = mRect.left
                        + random.nextFloat() * (mRect.right - mRect.left);
                float yRND = mRect.top
                        + random.nextFloat() * (mRect.bottom - mRect.top);

                c.layoutInside(this, xRND, yRND);

                float xPos = c.getX() - voidArea.getX();
                float yPos = c.getY() - voidArea.getY();
                isInSquare = xPos * xPos + yPos * yPos < voidSquareRadius;
            } while (isInSquare);
        }

        // A second generator from the same seed keeps the alphas independent of how many redraws
        // placement took.
        Random alphaRandom = new Random(mRandomSeed);
        for (int i = (mStaticStars.getNbrChildren() - 1); i >= 0; i--) {
            float alpha = Utils.lerp(mMinAlphaStaticStars,
                    mMaxAlphaStaticStars, alphaRandom.nextFloat());
            mStaticStars.getChild(i).setAlphaf(alpha);
        }

        removeChild(voidArea);
    }

    /**
     * Only animating stars change. Static stars keep the alpha set in onAddedTo.
     */
    public boolean onUpdate(long ms) {
        mAnimatingStars.onUpdate(ms);
        return true;
    }

    @Override
    public void onDraw(Canvas c, float x, float y) {
        // Noop
    }

    @Override
    public void onRelease() {
        // The bitmaps are dropped but the stars stay, and onRecreate assigns new bitmaps by index.
        for (int i = (mAnimatingStars.getNbrChildren() - 1); i >= 0; i--) {
            Component c = mAnimatingStars.getChild(i);
            ((TwinklingStar) c).setBitmap(null);
        }

        for (int i = (mStaticStars.getNbrChildren() - 1); i >= 0; i--) {
            Component c = mStaticStars.getChild(i);
            ((TwinklingStar) c).setBitmap(null);
        }
    }

    @Override
    public void onRecreate() {
        Bitmap largeStar = BitmapUtils.decodeResource(mRes,
                R.drawable.a_star_01, 240);
        Bitmap mediumStar = BitmapUtils.decodeResource(mRes,
                R.drawable.a_star_02, 240);
        // Small stars are 0.7 of the medium bitmap.
        Bitmap smallStar = BitmapUtils.createScaledBitmap(mediumStar, 0.7f);

        int i;
        // The index ranges follow the small, medium, large creation order in onAddedTo.
        for (i = 0; i < mNumAnimatingSmallStars; i++) {
            TwinklingStar c = (TwinklingStar) mAnimatingStars.getChild(i);
            c.setBitmap(smallStar);
        }
        for (i = 0; i < mNumAnimatingMediumStars; i++) {
            TwinklingStar c = (TwinklingStar) mAnimatingStars
                    .getChild(i + mNumAnimatingSmallStars);
            c.setBitmap(mediumStar);
        }
        for (i = 0; i < mNumAnimatingLargeStars; i++) {
            TwinklingStar c = (TwinklingStar) mAnimatingStars
                    .getChild(i + mNumAnimatingSmallStars + mNumAnimatingMediumStars);
            c.setBitmap(largeStar);
        }

        for (i = 0; i < mNumStaticSmallStars; i++) {
            TwinklingStar c = (TwinklingStar) mStaticStars.getChild(i);
            c.setBitmap(smallStar);
        }
        for (i = 0; i < mNumStaticMediumStars; i++) {
            TwinklingStar c = (TwinklingStar) mStaticStars
                    .getChild(i + mNumStaticSmallStars);
            c.setBitmap(mediumStar);
        }
        for (i = 0; i < mNumStaticLargeStars; i++) {
            TwinklingStar c = (TwinklingStar) mStaticStars
                    .getChild(i + mNumStaticSmallStars + mNumStaticMediumStars);
            c.setBitmap(largeStar);
        }
    }

    @Override
    public Bundle saveToBundle() {
        return null;
    }

    @Override
    public void loadFromBundle(Bundle input) {
    }

    /**
     * Particle class for a star that can be used by the particle system.
     * TwinklingStar same as particle but with the possibility to change the
     * alpha value over time with input parameters to tune the speed and range
     * of the loop.
     */
    protected static class TwinklingStar extends Particle {

        private static final float MIN_PERIOD = 1;
        private static final float MAX_PERIOD = 2;
        private static final float MIN_BOTTOM_ALPHA = 0.2f;
        private static final float MAX_TOP_ALPHA = 1.0f;
        private static final float MIN_ALPHA_FADE = 0.3f;
        private static final float MAX_ALPHA_FADE = 0.7f;
        private static final float MIN_TOP_ALPHA = 0.5f;
        private static final float MIN_AMPLITUDE_FACTOR = 1.0f;
        private static final float MAX_AMPLITUDE_FACTOR = 3.0f;
        private final Random mRandom;
        private float mPhase;
        private float mInvPeriod;
        private float mAmplitude;
        private float mTopAlpha;
        private float mBottomAlpha;

        /**
         * Creates a twinkling star.
         *
         * @param bmp
         * the bitmap to use
         * @param random
         * the random function
         */
        public TwinklingStar(Bitmap bmp, Random random) {
            super(bmp);
            mRandom = random;
        }

        @Override
        public void onAddedTo(Component parent) {
            // A random start phase keeps the stars from pulsing in step.
            mPhase = mRandom.nextFloat() * 2.0f * (float) Math.PI;

            // Random values for alpha varying calculations
            mTopAlpha = Utils.lerp(MIN_TOP_ALPHA, MAX_TOP_ALPHA, mRandom.nextFloat());
            // The bottom is 0.3 to 0.7 below the top, floored at 0.2. For example, top 0.9 with
            // fade 0.5 gives 0.4.
            mBottomAlpha = mTopAlpha - Utils.lerp(
                    MIN_ALPHA_FADE, MAX_ALPHA_FADE, mRandom.nextFloat());
            if (mBottomAlpha < MIN_BOTTOM_ALPHA) {
                mBottomAlpha = MIN_BOTTOM_ALPHA;
            }
            float amplitudeFactor = Utils.lerp(
                    MIN_AMPLITUDE_FACTOR, MAX_AMPLITUDE_FACTOR, mRandom.nextFloat());
            // The factor widens the swing and lengthens the period together. Factor 2 on the
            // 0.9/0.4 star gives amplitude 1.0 and a 2 to 4 s period.
            mAmplitude = (mTopAlpha - mBottomAlpha) * amplitudeFactor;
            float periodSeconds = Utils.lerp(MIN_PERIOD, MAX_PERIOD, mRandom.nextFloat())
                    * amplitudeFactor;
            // This is radians per millisecond. A 3 s period gives 2 * pi / 3000.
            mInvPeriod = 2.0f * (float) Math.PI / (periodSeconds * 1000.0f);
        }

        @Override
        public final void update(long ms) {
            // Alpha runs from top - 2 * amplitude up to top. Since amplitude is at least top -
            // bottom, the clamp holds the star at bottom for part of each cycle, longer for larger
            // factors. It depends only on ms, not on earlier calls.
            float alpha = mTopAlpha - mAmplitude + mAmplitude * (float) Math.sin(mPhase + ms * mInvPeriod);
            if (alpha < mBottomAlpha) {
                alpha = mBottomAlpha;
            }
            setAlphaf(alpha);
        }
    }
}
