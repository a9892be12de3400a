package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;

import java.util.Random;

/**
 * Wide version of Running drops on the glass effect.
 */
public class WideRunningDrops extends Component {
    /**
     * Bitmaps in mDrops and mTrails are shared by every drop and are refilled in place by
     * onRecreate, so nothing is drawn until onRecreate has run.
     */
    private static final String TAG = WideRunningDrops.class.getSimpleName();

    private static final float SMALL_SCALEFACTOR = 0.6f;
    private static final float MEDIUM_SCALEFACTOR = 0.8f;
    /**
     * Each sub period lasts from 1225 ms up to just under 4500 ms, so a five sub period cycle runs
     * from 6125 ms up to just under 22500 ms.
     */
    private static final float MIN_SUB_PERIOD_TIME = 1225;
    private static final float MAX_SUB_PERIOD_TIME = 4500f;
    private static final float DROP_FADE_IN_TIME = 100f;
    private static final float DROP_FADE_OUT_TIME = 500f;

    private static final int TARGET_FRAME_PER_PERIOD = 40;
    /**
     * update wraps the frame index modulo 9, which must match this count.
     */
    private static final int NBR_BITMAPS = 9;
    private static final int NBR_SUB_PERIODS = 5;
    private static final int MAX_ALPHA = 0x88; // 53%
    private static final boolean PRINT_MEMORY_USAGE = false;

    private final Resources mRes;
    private final int mSeed;

    private final boolean mBigDropsEnabled;
    private final boolean mSmallDropsEnabled;
    private final boolean mMediumDropsEnabled;
    /**
     * Rows come in pairs for each enabled size, in the order big, medium, small. Even rows are
     * unmirrored and odd rows mirrored.
     */
    private final Bitmap[] mTrails;
    private final Bitmap[][] mDrops;

    private final int mNrOfDrops;

    private Container mRunningDrops;

    /**
     * A small class representing a running drop, each drop will use a random set of files from
     * the RunningDrops drop and trails.
     */
    private static class RunningDrop extends Image {
        /**
         * One drop replays a fixed cycle of sub periods. Each sub period picks a new type, start
         * height and x from its absolute start time.
         */
        private final int mNrOfSubPeriods;
        private final float[] mRandomPeriodValues;
        private long[] mSubPeriodEndTimes; // Loctionwise
        private long mPeriod = -1;
        private int mSubPeriod = -1;
        private long mMillisPerFrame;
        private long mPeriodLength; // Locked after 1st start of the animation - Locationwise
        private long mSubPeriodLength; // Locked after the subperiod has started - Locationwise
        private int mDropType;
        private float mXT;
        private float mYT;
        private float mYTStart;
        private float mAnimationAreaWidth;
        private float mAnimationAreaHeight;
        private float mAnimationYOffset;
        private final Bitmap[][] mDropBitmaps;
        private final Bitmap[] mTrailBitmaps;
        private final int mNrOfDropTypes;

        private Bitmap mTrail;
        private int mTrailWidth;
        private final Rect mTrailDestRect;
        private final Rect mTrailSrcRect;
        private float mTrailXOffset;
        private float mTrailYOffset;
        private long mFadeOffTime;
        private final float mParentHeightDiv2;

        /**
         * Create a Running drop.
         *
         * @param randomPeriodValues
         *            Random values, using these to decide when a certain subperiod should expire.
         * @param dropBitmaps
         *            Array of bitmap animations used by this drop.
         * @param trailBitmaps
         *            Array of trail bitmaps.
         * @param parentHeight
         *            The Parent height, used together with animation height to decide exacta,
         *            position.
         * @param animationWidth
         *            The width of the total animation area.
         * @param animationHeight
         *            The height of the total animation area.
         */
        public RunningDrop(float[] randomPeriodValues, Bitmap[][] dropBitmaps,
                Bitmap[] trailBitmaps, float parentHeight, float animationWidth,
                float animationHeight) {
            mRandomPeriodValues = randomPeriodValues;
            mNrOfSubPeriods = mRandomPeriodValues.length;
            mSubPeriodEndTimes = new long[mNrOfSubPeriods];
            mPeriod = -1;
            mSubPeriod = -1;
            mAnimationAreaWidth = animationWidth;
            mAnimationAreaHeight = animationHeight;
            mDropBitmaps = dropBitmaps;
            mTrailBitmaps = trailBitmaps;
            mNrOfDropTypes = dropBitmaps.length;
            mTrailDestRect = new Rect();
            mTrailSrcRect = new Rect();
            mParentHeightDiv2 = parentHeight / 2;
        }

        /**
         * Null clears the trail but keeps the previous width and rects; draw skips a null trail.
         */
        private final void setTrail(final Bitmap trail, final boolean mirrored) {
            mTrail = trail;
            if (mTrail != null) {
                final int trailWidth = mTrail.getWidth();
                mTrailWidth = trailWidth;
                mTrailXOffset = (mirrored ? 2.3f : 1.1f) * mTrail.getWidth();
                mTrailYOffset = mTrail.getHeight() * 0.1f;

                mTrailDestRect.left = 0;
                mTrailDestRect.right = trailWidth;
                mTrailSrcRect.left = 0;
                mTrailSrcRect.right = trailWidth;
                mTrailSrcRect.top = 0;
                mTrailSrcRect.bottom = mTrail.getHeight();
            }
        }

        @Override
        public void onAddedTo(Component parent) {
            // Generating subperiod end times in locationtime, the running drop
            // should do MoveY individulay and the times are later used to calc the period and
            // subperiod.

            mPeriodLength = 0;
            // Example: a random value of 0.5 gives 1225 + 0.5 * 3275 = 2862 ms after truncation,
            // and five such values give end times 2862, 5724 and so on up to 14310. mPeriodLength
            // is at least 1225, so update may divide by it, but only after this has run.
            for (int i = 0; i < mNrOfSubPeriods; i++) {
                mPeriodLength += (long) (MIN_SUB_PERIOD_TIME + (mRandomPeriodValues[i]
                        * (MAX_SUB_PERIOD_TIME - MIN_SUB_PERIOD_TIME)));
                mSubPeriodEndTimes[i] = mPeriodLength;
            }

            // Combined with the jitter in update, the start height lies between -0.6 and -0.2 of
            // the area height.
            mAnimationYOffset = -0.4f * mAnimationAreaHeight;
        }

        /**
         * Update a Running drop.
         *
         * @param now
         *            Current time in milliseconds.
         */
        public final void update(long now) {
            // Calculate animation time in locationtime
            long period = now / mPeriodLength;
            // A negative now gives a negative remainder. It falls into sub period 0 and is handled
            // by the sign flip below.
            long periodTime = now % mPeriodLength;
            long subPeriodTime = periodTime;
            int subPeriod = 0;

            // Represents a spacing where perhaps nothing happens, the sub period length is
            // first decided after the drop has started it blopping down on the window

            for (int i = 0; i < mNrOfSubPeriods; i++) {
                // The last end time equals mPeriodLength and periodTime is below it, so a sub
                // period is always found.
                if (periodTime < mSubPeriodEndTimes[i]) {
                    subPeriod = i;
                    if (i > 0) {
                        subPeriodTime -= mSubPeriodEndTimes[i - 1];
                    }
                    break;
                }
            }

            // if we are in a new subperiod lock the length
            // If its the 1st subperiod the previous picture/animation needs to be faded out as
            // well
            if ((mSubPeriod != subPeriod) || (mPeriod != period)) {

                long subPeriodStartTime = ((period * mPeriodLength)
                        + (subPeriod > 0 ? mSubPeriodEndTimes[subPeriod - 1] : 0));
                mSubPeriodLength = (subPeriod > 0 ? mSubPeriodEndTimes[subPeriod]
                        - mSubPeriodEndTimes[subPeriod - 1]
                        : mSubPeriodEndTimes[subPeriod]);

                // Deriving these from the start time keeps them fixed for a given time. The row
                // count is at least 2, so the modulo is safe. Odd types use the mirrored rows.
                mDropType = (int) (subPeriodStartTime % mNrOfDropTypes);

                setTrail(mTrailBitmaps[mDropType], ((mDropType % 2) != 0));

                // Example: a start time of 3000 gives 3000 % 1499 = 2, so mYTStart is about -0.6
                // of the area height. It also gives 3000 % 997 = 9, so mXT is about 0.009 of the
                // drop width.
                mYTStart = mAnimationYOffset + (0.4f * mAnimationAreaHeight)
                        * (((subPeriodStartTime % 1499) / 1499f) - 0.5f);
                mXT = mAnimationAreaWidth * (subPeriodStartTime % 997) / 997f;

                // mFadeOffTime below is the time mYT reaches half the parent height. Solving
                // mYTStart + t / len * H = parentHeight / 2 gives t = len * (parentHeight / 2 -
                // mYTStart) / H.
                mPeriod = period;
                mSubPeriod = subPeriod;
                /**
                 * We want to fade off when the drop is going to merge with the lower drop so we
                 * need to calculate the fadeOffTime, the whole animationArea is equivalent to the
                 * total subPeriodLength time.</br> </br> Our position is resolved between -hH to
                 * Hh. The mYTStart will represent the totalPosition of the current animation and
                 * taking the parent height into account and representing the ranges between</br>
                 * -0.2h -> 0.2h and then all the subPeriodTime stands for a position in this range
                 * the fading to start when we go below the parent height border.
                 */
                mFadeOffTime = (long) ((mSubPeriodLength * (mParentHeightDiv2 - mYTStart)) / mAnimationAreaHeight);
                // Sub periods last at least 1225 ms, so this is at least 30 and the frame division
                // below never divides by zero.
                mMillisPerFrame = mSubPeriodLength / TARGET_FRAME_PER_PERIOD;
            }

            // calculate drop fade in out timer and specify when the drop is to start fading
            if (subPeriodTime < DROP_FADE_IN_TIME) {
                // The fade-in is linear up to MAX_ALPHA: at 50 ms this gives 0x88 * 50 / 100 = 68.
                setAlpha((int) ((MAX_ALPHA * subPeriodTime) / DROP_FADE_IN_TIME));
            } else if (subPeriodTime > mFadeOffTime + DROP_FADE_OUT_TIME) {
                // This test must come before the fade-out branch, whose condition is also true
                // here.
                setAlpha(0);
            } else if (subPeriodTime > mFadeOffTime) {
                setAlpha((int) (MAX_ALPHA
                        * (1f - ((subPeriodTime - mFadeOffTime) / DROP_FADE_OUT_TIME))));
            } else {
                setAlpha(MAX_ALPHA);
            }

            // Calculating Y movement of the drop
            mYT = mYTStart + ((subPeriodTime / (float) mSubPeriodLength) * mAnimationAreaHeight);

            // calculate animation image
            int imageSeq = ((int) (subPeriodTime / mMillisPerFrame)) % NBR_BITMAPS;
            // There are 40 frames per sub period, wrapped over the 9 bitmaps. Only a negative now
            // makes imageSeq negative, and flipping the sign keeps the index within 0..8.
            if (imageSeq < 0) {
                imageSeq *= -1;
            }

            mBitmap = mDropBitmaps[mDropType][imageSeq];
        };

        /**
         * Draws the drop.
         */
        @Override
        public final void draw(Canvas canvas, float parentX, float parentY) {
            final float fX = parentX + mX + mXT;
            final float fY = parentY + mY + mYT;
            // The trail sits 1.1 trail widths to the right, or 2.3 for mirrored types.
            final int xMxXOffset = (int) (mTrailXOffset + fX);

            // Draw the trail and use the rect mechanism instead of translate and use the
            // native code
            mTrailDestRect.left = xMxXOffset;
            mTrailDestRect.right = (mTrailWidth + xMxXOffset);
            // The top stays at the start height while the bottom follows the drop, so the whole
            // trail bitmap is stretched over the path run so far.
            mTrailDestRect.top = (int) (parentY + mY + mYTStart + mTrailYOffset);
            mTrailDestRect.bottom = (int) (mTrailYOffset + fY);

            // Skip the trail if it has already been recycled
            if (mTrail != null && !mTrail.isRecycled()) {
                canvas.drawBitmap(mTrail, mTrailSrcRect, mTrailDestRect, mPaint);
            }

            canvas.drawBitmap(mBitmap, parentX + mX + mXT, parentY + mY + mYT, mPaint);
        }
    };

    /**
     * Creates an instance of the WideRunningDrops with trails and a running drop. specify what
     * asset sizes to be rendered.
     *
     * @param res
     *            Resources.
     * @param nrOfDrops
     *            amount.
     * @param enableSmallDrops
     *            true if small drops shall be visible otherwise false.
     * @param enableMediumDrops
     *            true if medium drops shall be visible otherwise false.
     * @param enableBigDrops
     *            true if big drops shall be visible otherwise false.
     */
    public WideRunningDrops(Resources res, int nrOfDrops, boolean enableSmallDrops,
            boolean enableMediumDrops, boolean enableBigDrops, int seed) {
        mRes = res;
        mSeed = seed;

        mBigDropsEnabled = enableBigDrops;
        mSmallDropsEnabled = enableSmallDrops;
        // With big and small both off, medium is forced on, so there are always at least two rows
        // for update's modulo.
        mMediumDropsEnabled = (!mBigDropsEnabled && !mSmallDropsEnabled) || enableMediumDrops;

        final int bigAndMediumVariants = (mBigDropsEnabled ? 2 : 0)
                + (mMediumDropsEnabled ? 2 : 0);
        final int smallVariants = mSmallDropsEnabled ? 2 : 0;

        // Each enabled size adds a normal and a mirrored row, so all three enabled gives 6 rows.
        mDrops = new Bitmap[bigAndMediumVariants + smallVariants][NBR_BITMAPS];
        mTrails = new Bitmap[(bigAndMediumVariants + smallVariants)];
        mNrOfDrops = nrOfDrops;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);
        // The same seed rebuilds the same sub period timings, so the layout survives recreation.
        Random random = new Random(mSeed);
        mRunningDrops = new Container();
        addChild(mRunningDrops);
        mRunningDrops.setSize(getWidth(), getHeight());

        // Drops are spread over 95% of the width, each jittering within 0.8 of its share. For
        // example, 5 drops sit at -0.5, -0.3, -0.1, 0.1 and 0.3 of that width. The area is 1.8
        // times the height.
        final float width = 0.95f * getWidth();
        final float height = 1.8f * getHeight();
        final float dropWidth = (MEDIUM_SCALEFACTOR * width) / mNrOfDrops;

        for (int i = 0; i < mNrOfDrops; i++) {
            float[] randoms = new float[NBR_SUB_PERIODS];
            for (int j = 0; j < NBR_SUB_PERIODS; j++) {
                randoms[j] = random.nextFloat();
            }
            RunningDrop drop = new RunningDrop(randoms, mDrops, mTrails, getHeight(), dropWidth,
                    height);
            drop.setPosition((-0.5f + (i / (float) mNrOfDrops)) * width, 0);
            mRunningDrops.addChild(drop);
        }
    }

    /**
     * Remove animations as part of the sleep.
     */
    public void onRelease() {
        // Only references are dropped here; bitmaps are not recycled. This assumes onAddedTo
        // created mNrOfDrops children.
        for (int i = 0; i < mDrops.length; i++) {
            Bitmap[] bitmapa = mDrops[i];
            for (int j = 0; j < NBR_BITMAPS; j++) {
                bitmapa[j] = null;
            }
        }

        for (int i = 0; i < mTrails.length; i++) {
            mTrails[i] = null;
        }

        for (int i = 0; i < mNrOfDrops; i++) {
            RunningDrop dropAt = ((RunningDrop) mRunningDrops.getChild(i));
            dropAt.setBitmap(null);
            dropAt.setTrail(null, false);
        }
    }

    /**
     * Re-populate assets after the sleep.
     */
    public void onRecreate() {
        int index = 0;

        final Bitmap drop1 = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_01);
        final Bitmap drop2 = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_02);
        final Bitmap drop3 = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_03);
        final Bitmap drop4 = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_04);
        final Bitmap drop5 = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_05);
        final Bitmap drop6 = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_06);
        final Bitmap drop7 = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_07);
        final Bitmap drop8 = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_08);
        final Bitmap drop9 = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_09);
        final Bitmap[] drops = { drop1, drop2, drop3, drop4, drop5, drop6, drop7, drop8, drop9 };

        final Bitmap trail = BitmapUtils.decodeResource(mRes,
                R.drawable.w_rain_droplet_long_trail, 240);

        // The fill order must match the row layout and the odd-type mirrored flag used in update.
        if (mBigDropsEnabled) {
            mTrails[index] = trail;
            mTrails[index + 1] = BitmapUtils.createMirroredBitmap(trail);
            for (int i = 0; i < NBR_BITMAPS; i++) {
                mDrops[index][i] = drops[i];
                mDrops[index + 1][i] = BitmapUtils.createMirroredBitmap(drops[i]);
            }
            index += 2;
        }
        if (mMediumDropsEnabled) {
            // The mirrored medium and small rows are made from the scaled bitmaps.
            mTrails[index] = BitmapUtils.createScaledBitmap(trail, MEDIUM_SCALEFACTOR);
            mTrails[index + 1] = BitmapUtils.createMirroredBitmap(mTrails[index]);
            for (int i = 0; i < NBR_BITMAPS; i++) {
                mDrops[index][i] = BitmapUtils.createScaledBitmap(drops[i], MEDIUM_SCALEFACTOR);
                mDrops[index + 1][i] = BitmapUtils.createMirroredBitmap(mDrops[index][i]);
            }
            index += 2;
        }
        if (mSmallDropsEnabled) {
            mTrails[index] = BitmapUtils.createScaledBitmap(trail, SMALL_SCALEFACTOR);
            mTrails[index + 1] = BitmapUtils.createMirroredBitmap(mTrails[index]);
            for (int i = 0; i < NBR_BITMAPS; i++) {
                mDrops[index][i] = BitmapUtils.createScaledBitmap(drops[i], SMALL_SCALEFACTOR);
                mDrops[index + 1][i] = BitmapUtils.createMirroredBitmap(mDrops[index][i]);
            }
            index += 2;
        }

        for (int i = 0; i < mNrOfDrops; i++) {
            RunningDrop dropAt = ((RunningDrop) mRunningDrops.getChild(i));
            // This shows frame 0 of the current type. The trail stays at row 0 until the next sub
            // period change sets it by type.
            dropAt.setBitmap(mDrops[dropAt.mDropType][0]);
            dropAt.setTrail(mTrails[0], false);
        }
    }

    /**
     * Updates the animation.
     */
    public boolean onUpdate(long now) {
        for (int i = 0; i < mNrOfDrops; i++) {
            RunningDrop dropAt = ((RunningDrop) mRunningDrops.getChild(i));
            dropAt.update(now);
        }
        return true;
    }

    /**
     * Nothing is drawn here; the drops are children of mRunningDrops.
     */
    @Override
    public void onDraw(Canvas canvas, float parentX, float parentY) {
    }
}
