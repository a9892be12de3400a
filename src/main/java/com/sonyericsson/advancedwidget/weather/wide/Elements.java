/*
 * Static helpers for drawing the wide weather widget's bitmaps. The back plate is built in one
 * offscreen ARGB_8888 canvas. An optional mask is drawn first, then a gradient and an image
 * through it with SRC_IN, and the nine-patch overlay goes on top. The returned padding tells
 * callers where the content area starts. Smaller overloads fill defaults and hand off to the full
 * createBackPlate. Other helpers build the bottom plate, pick a forecast icon from a condition
 * code, tint a bitmap, and blend two ARGB colors.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.utils.CachedNinePatchImage;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.NinePatchImage;

/**
 * Common elements.
 *
 */
public class Elements {
    /**
     * Multiplies each channel by 0xff and adds 0x4f. This brightens every RGB channel by 79,
     * saturating at 255, and leaves alpha untouched. One instance is shared by every caller.
     */
    private static LightingColorFilter sHighlightFilter;

    static {
        sHighlightFilter = new LightingColorFilter(0xffffff, 0x4f4f4f);
    }

    private Elements() {
        // Hidden.
    }

    public static LightingColorFilter getHighlightFilter() {
        return sHighlightFilter;
    }

    /**
     * Passes zero for both colors, so the full version skips the gradient and draws only the
     * optional image and the overlay.
     */
    public static Bitmap createBackPlate(Resources res,
            int resOverlayId, int resMaskId, int contentWidth, int contentHeight,
            int resImageId, float imX, float imY, Rect outPadding) {
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight,
                0.0f, 0, 0.0f, 0,
                resImageId, imX, imY, outPadding);
    }

    /**
     * Passes a null image, so only the mask, the gradient and the overlay are drawn.
     */
    public static Bitmap createBackPlate(Resources res,
            int resOverlayId, int resMaskId, int contentWidth, int contentHeight,
            float posColor1, int color1, float posColor2, int color2, Rect outPadding) {
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight,
                posColor1, color1, posColor2, color2,
                null, 0.5f, 0.5f, outPadding);
    }

    public static Bitmap createBackPlate(Resources res,
            int resOverlayId, int resMaskId, int contentWidth, int contentHeight,
            float posColor1, int color1, float posColor2, int color2,
            int resImageId, float imX, float imY, Rect outPadding) {
        // A resource id of 0 means there is no image, so nothing is decoded.
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight,
                posColor1, color1, posColor2, color2,
                resImageId != 0 ? Utils.decodeResource(res, resImageId) : null,
                imX, imY, outPadding);
    }

    /**
     * The output size is the overlay's nine-patch padding plus the content size. For example,
     * padding (10,8,10,12) and content 100x40 give a 120x60 bitmap with content at
     * (10,8)-(110,48). Drawing order matters: the mask goes first so SRC_IN limits the gradient
     * and image to its coverage, and the overlay goes last so it sits above everything.
     */
    public static Bitmap createBackPlate(Resources res,
            int resOverlayId, int resMaskId, int contentWidth, int contentHeight,
            float posColor1, int color1, float posColor2, int color2,
            Bitmap image, float imX, float imY, Rect outPadding) {
        NinePatchImage background;
        NinePatchImage mask;

        background = new CachedNinePatchImage(res, resOverlayId);
        background.setContentSize(contentWidth, contentHeight);
        // The overlay fills the whole bitmap from the origin, while mask, gradient and image are
        // placed inside the padded content rectangle.
        background.setPosition(0, 0, 0, 0);

        Rect padding = background.getNinePatchPadding();
        int x1 = padding.left;
        int y1 = padding.top;
        int x2 = x1 + contentWidth;
        int y2 = y1 + contentHeight;
        int width = x2 + padding.right;
        int height = y2 + padding.bottom;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        mask = null;
        if (resMaskId != 0) {
            mask = new CachedNinePatchImage(res, resMaskId);
            mask.setContentSize(contentWidth, contentHeight);
            mask.setPosition(x1, y1, 0, 0);
            mask.draw(canvas);
            // From here on the paint keeps only the parts of later drawing that fall where the
            // mask already has alpha. It is the same paint used below for the gradient and the
            // masked image.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        // The gradient is skipped only when both colors are 0, that is, fully transparent black.
        if (color1 != 0 || color2 != 0) {
            // posColor1 and posColor2 are fractions of the content height. For example, 0.0 and
            // 1.0 over 40 px run the gradient from y=0 to y=40, clamped beyond. These y values are
            // not offset by y1, while the rectangle drawn is.
            int yGradi1 = Math.round(contentHeight * posColor1);
            int yGradi2 = Math.round(contentHeight * posColor2);
            LinearGradient shader = new LinearGradient(0, yGradi1, 0, yGradi2, color1, color2,
                    Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawRect(x1, y1, x2, y2, paint);
        }
        if (image != null) {
            if (mask != null) {
                // The image is centred on the point (imX, imY), given as fractions of the content
                // size. In this branch the coordinates are relative to the content area, because
                // the temp bitmap is drawn at (x1, y1).
                float imageX = contentWidth * imX - image.getWidth() * 0.5f;
                float imageY = contentHeight * imY - image.getHeight() * 0.5f;
                mask.setClip(2, imageX, imageY,
                        image.getWidth(), image.getHeight());
                // The image is drawn into a bitmap created from the mask using the SRC_IN paint,
                // so it shows only where the mask is opaque. The result is then placed onto the
                // plate.
                Bitmap temp = mask.createBitmap();
                Canvas tempCanvas = new Canvas(temp);
                tempCanvas.drawBitmap(image, imageX, imageY, paint);
                canvas.drawBitmap(temp, x1, y1, null);
            } else {
                // Without a mask, the image is placed directly on the full canvas, so the content
                // offset x1/y1 is added here.
                float imageX = x1 + contentWidth * imX - image.getWidth() * 0.5f;
                float imageY = y1 + contentHeight * imY - image.getHeight() * 0.5f;
                canvas.drawBitmap(image, imageX, imageY, null);
            }
        }
        background.draw(canvas);
        
        if (outPadding != null) {
            // Copies the overlay's padding, so callers can place content at the same inset used to
            // build the bitmap.
            outPadding.set(padding);
        }
        
        return bitmap;
    }

    /**
     * Computes only the overlay's padding, without building a bitmap. A new Rect is allocated when
     * outPadding is null, and the filled Rect is always returned.
     */
    public static Rect getBackPlatePadding(Resources res, int resOverlayId, Rect outPadding) {
        NinePatchImage background;

        background = new CachedNinePatchImage(res, resOverlayId);

        if (outPadding == null) {
            outPadding = new Rect();
        }
        background.getNinePatchPadding(outPadding);

        return outPadding;
    }

    /**
     * Builds the bar nine-patch, tinted with the given color, starting below a highlight strip
     * that is drawn at the top. The top padding reported is the highlight height, so content goes
     * under the strip.
     */
    public static Bitmap createBottomPlate(Resources res, int contentWidth, int contentHeight,
            int color, Rect outPadding) {
        Bitmap highlight = Utils.decodeResource(res, R.drawable.w_plate_highlight_up);
        NinePatchImage bottomBar = new CachedNinePatchImage(res, R.drawable.w_plate_time);
        bottomBar.setContentSize(contentWidth, contentHeight);
        bottomBar.setPivotPoint(0.0f, 0.0f);
        Bitmap bitmap = Bitmap.createBitmap(Math.round(bottomBar.getWidth()),
                Math.round(bottomBar.getHeight()) + highlight.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint colorizePaint = bottomBar.getPaint();
        // Multiplies the bar's RGB by the channels of color and adds nothing. For example,
        // 0xff0000 keeps only red. The alpha byte of color has no effect on this filter.
        colorizePaint.setColorFilter(new LightingColorFilter(color, 0));
        bottomBar.draw(canvas, 0.0f, highlight.getHeight());
        canvas.drawBitmap(highlight, 0, 0, null);

        if (outPadding != null) {
            outPadding.set(0, highlight.getHeight(), 0, 0);
        }

        return bitmap;
    }

    /**
     * Returns the same padding createBottomPlate reports, by decoding the highlight just to read
     * its height. It fills outPadding, or a new Rect when that is null.
     */
    public static Rect getBottomPlatePadding(Resources res, Rect outPadding) {
        Bitmap highlight = Utils.decodeResource(res, R.drawable.w_plate_highlight_up);

        if (outPadding != null) {
            outPadding.set(0, highlight.getHeight(), 0, 0);
        } else {
            outPadding = new Rect(0, highlight.getHeight(), 0, 0);
        }

        return outPadding;
    }

    /**
     * Maps numeric condition codes to forecast icons, with several codes sharing an icon. Any code
     * not listed, such as 9, 10, 27 or 28, leaves resId at 0 and falls back to the logo bitmap.
     */
    public static Bitmap getForecastImage(Resources res, int condition) {
        int resId = 0;
        switch (condition) {
            case WeatherForecast.SUNNY:
            case WeatherForecast.HOT:
                resId = R.drawable.w_state_sunny;
                break;
            case WeatherForecast.MOSTLY_SUNNY:
                resId = R.drawable.w_state_mostly_sunny;
                break;
            case WeatherForecast.PARTLY_SUNNY:
            case WeatherForecast.INTERMITTENT_CLOUDS:
                resId = R.drawable.w_state_partly_cloudy;
                break;
            case WeatherForecast.HAZY_SUNSHINE:
                resId = R.drawable.w_state_haze;
                break;
            case WeatherForecast.MOSTLY_CLOUDY:
                resId = R.drawable.w_state_mostly_cloudy;
                break;
            case WeatherForecast.CLOUDY:
            case WeatherForecast.DREARY:
                resId = R.drawable.w_state_cloudy;
                break;
            case WeatherForecast.FOG:
                resId = R.drawable.w_state_fog;
                break;
            case WeatherForecast.SHOWERS:
            case WeatherForecast.PARTLY_CLOUDY_WITH_SHOWERS:
                resId = R.drawable.w_state_showers;
                break;
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS:
                resId = R.drawable.w_state_rain;
                break;
            case WeatherForecast.PARTLY_SUNNY_WITH_SHOWERS:
                resId = R.drawable.w_state_sunny_rain;
                break;
            case WeatherForecast.THUNDERSTORMS:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS:
            case WeatherForecast.PARTLY_SUNNY_WITH_THUNDER_SHOWERS:
                resId = R.drawable.w_state_thunder;
                break;
            case WeatherForecast.RAIN:
                resId = R.drawable.w_state_rain_heavy;
                break;
            case WeatherForecast.FLURRIES:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES:
            case WeatherForecast.PARTLY_SUNNY_WITH_FLURRIES:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW_NIGHT:
                resId = R.drawable.w_state_flurries;
                break;
            case WeatherForecast.SNOW:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW:
                resId = R.drawable.w_state_snow;
                break;
            case WeatherForecast.ICE:
            case WeatherForecast.COLD:
                resId = R.drawable.w_state_ice_cold;
                break;
            case WeatherForecast.SLEET:
            case WeatherForecast.FREEZING_RAIN:
            case WeatherForecast.RAIN_AND_SNOW_MIXED:
                resId = R.drawable.w_state_sleet;
                break;
            case WeatherForecast.WINDY:
                resId = R.drawable.w_state_windy;
                break;
            case WeatherForecast.CLEAR_NIGHT:
                resId = R.drawable.w_state_moon;
                break;
            case WeatherForecast.MOSTLY_CLEAR_NIGHT:
            case WeatherForecast.PARTLY_CLOUDY_NIGHT:
            case WeatherForecast.INTERMITTENT_CLOUDS_NIGHT:
                resId = R.drawable.w_state_partly_cloudy_night;
                break;
            case WeatherForecast.HAZY_NIGHT:
                resId = R.drawable.w_state_haze_night;
                break;
            case WeatherForecast.MOSTLY_CLOUDY_NIGHT:
                resId = R.drawable.w_state_mostly_cloudy_night;
                break;
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT:
                resId = R.drawable.w_state_rain_night;
                break;
            case WeatherForecast.PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
                resId = R.drawable.w_state_thunder_night;
                break;
            default:
                break;
        }

        return resId != 0 ? Utils.decodeResource(res, resId) : Utils.decodeResource(res,
                R.drawable.w_accuweather_logo);
    }

    /**
     * Tints a copy of bitmap, leaving the input unchanged. The RGB channels are multiplied by
     * those of color, and the top byte of color sets the drawing alpha. For example, 0x80ff0000
     * keeps only red at about half opacity.
     */
    public static Bitmap createColorizedBitmap(Bitmap bitmap, int color) {
        Bitmap newBitmap = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAlpha(color >>> 24);
        p.setColorFilter(new LightingColorFilter(color, 0));
        new Canvas(newBitmap).drawBitmap(bitmap, 0, 0, p);
        return newBitmap;
    }
    
    /**
     * Blends each ARGB channel linearly with weight alpha out of 256. alpha 0 returns color1
     * exactly, and 256 returns color2. For example, 0xff000000 and 0xffffffff with alpha 128 give
     * A=255 and R=G=B=(255*128)>>8=127. Equal colors are returned at once without the arithmetic.
     */
    public static int blendARGB(int color1, int color2, int alpha) {
        if (color1 != color2) {
            int d = 256 - alpha;
            // color1 >>> 24 uses an unsigned shift so an opaque alpha byte stays 255 rather than
            // becoming negative.
            int a = ((((color1 >>> 24)          * d) + 
                    ((color2 >>> 24)          * alpha)) >> 8);
            int r = ((((color1 >> 16 & 0xff)    * d) + 
                    ((color2 >> 16 & 0xff)    * alpha)) >> 8);
            int g = ((((color1 >> 8  & 0xff)    * d) + 
                    ((color2 >> 8  & 0xff)    * alpha)) >> 8);
            int b = ((((color1       & 0xff)    * d) + 
                    ((color2       & 0xff)    * alpha)) >> 8);
            return a << 24 | r << 16 | g << 8 | b;
            
        } else {
            return color1;
        }
    }    
}
