package com.sonyericsson.advancedwidget.weather.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.BitmapUtils;

/**
 * Some static utility functions to create widget elements for the weather widget.
 */
public class Elements {

    /**
     * Multiplying by 0xffffff keeps each RGB channel, then 0x4f is added to each, clamped at 255.
     * Example: 0x808080 becomes 0xcfcfcf. All callers share this one instance.
     */
    private static LightingColorFilter sHighlightFilter = new LightingColorFilter(0xffffff,
            0x4f4f4f);

    private Elements() {
    }

    public static LightingColorFilter getHighlightFilter() {
        return sHighlightFilter;
    }

    /**
     * Creates a backplate.
     * This is a variant of {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}.
     * This version draws no gradient background behind the image.
     * 
     * @param res Resources
     * @param resOverlayId Nine-patch overlay resource id
     * @param resMaskId Gradient mask res id (see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)})
     * @param contentWidth Width of backplate content
     * @param contentHeight Height of backplate content
     * @param resImageId Foreground image resource, optional
     * @param imageX see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param imageY see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param scaleImageToFit Whether given image should be scaled to fit completely, must be false if
     *                        given image was already width=contentWidth and height=contentHeight
     * @param outPadding If not null, the padding of the returned Bitmap is set in this object
     * @return Backplate Bitmap
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth, int contentHeight, int resImageId, float imageX, float imageY, boolean scaleImageToFit, Rect outPadding) {
        // Both colours 0 makes the full version skip the gradient background.
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight,
                       0f, 0, 0f, 0,
                       resImageId, imageX, imageY, scaleImageToFit, outPadding); 
    }

    /**
     * Creates a backplate.
     * @param res Resources
     * @param resOverlayId Nine-patch overlay resource id
     * @param resMaskId Gradient mask res id (see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)})
     * @param contentWidth Width of backplate content
     * @param contentHeight Height of backplate content
     * @param posColor1 first color position from [0...1] from top of content
     * @param color1 first backplate color in top of content
     * @param posColor2 second color position from [0...1] from top of content
     * @param color2 second backplate color in bottom part of content
     * @param outPadding If not null, the padding of the returned Bitmap is set in this object
     * @return Backplate Bitmap
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth, int contentHeight, float posColor1, int color1, float posColor2, int color2, Rect outPadding) {
        // No foreground image, so only the gradient (and the mask, if any) is drawn. imageX,
        // imageY and scaleImageToFit have no effect here.
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight,
                       posColor1, color1, posColor2, color2,
                       null, 0.5f, 0.5f, false, outPadding); 
    }

    /**
     * Creates a backplate.
     * @param res Resources
     * @param resOverlayId Nine-patch overlay resource id
     * @param resMaskId Gradient mask res id
     *                  Set to non-zero to use gradient mask that fades overlapping image at edges,
     *                  set to 0 to get "hard-edge" overlapping drawing instead of blending.
     * @param contentWidth Width of backplate content
     * @param contentHeight Height of backplate content
     * @param posColor1 first color position from [0...1] from top of content
     * @param color1 first backplate color in top of content
     * @param posColor2 second color position from [0...1] from top of content
     * @param color2 second backplate color in bottom part of content
     * @param resImageId Foreground image resource to be drawn over the backplate, optional
     * @param imageX if image is centered, set to 0.5, 
     *               otherwise to 0 to align left edge of image with left edge of content
     * @param imageY if image is centered, set to 0.5,
     *               otherwise to 0 to align top edge of image with top edge of content
     * @param scaleImageToFit Whether given resImageId should be scaled to fit completely, 
     *                        must be false if given image was already contentWidth * contentHeight
     * @param outPadding If not null, the padding of the returned Bitmap is set in this object
     * @return Backplate Bitmap
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth, int contentHeight, float posColor1, int color1, float posColor2, int color2, int resImageId, float imageX, float imageY, boolean scaleImageToFit, Rect outPadding) {
        // A resImageId of 0 means no foreground image is decoded.
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight,
                               posColor1, color1, posColor2, color2,
                               resImageId != 0 ? BitmapUtils.decodeResource(res, resImageId) : null,
                               imageX, imageY, scaleImageToFit, outPadding);
    }

    /**
     * Creates a backplate.
     * This is a variant of {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}.
     * This version actually takes a bitmap for the foreground image instead of resId.
     * 
     * @param res Resources
     * @param resOverlayId see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param resMaskId see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param contentWidth see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param contentHeight see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param posColor1 see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param color1 see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param posColor2 see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param color2 see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param image Foreground image to be drawn over the backplate, optional
     * @param imageX see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param imageY see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param scaleImageToFit see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @param outPadding see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     * @return see {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth, int contentHeight, float posColor1, int color1, float posColor2, int color2, Bitmap image, float imageX, float imageY, boolean scaleImageToFit, Rect outPadding) {
        NinePatchImage overlayImage = new CachedNinePatchImage(res, resOverlayId);
        overlayImage.setContentSize(contentWidth, contentHeight);
        overlayImage.setPosition(0, 0, 0, 0); // fixate settings in-case they're being modified in overlayImage
        Rect shadowPadding = overlayImage.getNinePatchPadding();

        // Content sits inside the overlay's nine-patch padding. Example: padding left 10, top 8,
        // right 12, bottom 14 with content 100x50 gives l=10, t=8, r=110, b=58 and a 122x72
        // bitmap.
        int l = shadowPadding.left;
        int t = shadowPadding.top;
        int r = l + contentWidth;
        int b = t + contentHeight;
        int w = r + shadowPadding.right;
        int h = b + shadowPadding.bottom;
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        NinePatchImage gradientMaskImage = null;
        if (resMaskId != 0) {
            // Set up gradient mask
            gradientMaskImage = new CachedNinePatchImage(res, resMaskId);
            gradientMaskImage.setContentSize(contentWidth, contentHeight);
            gradientMaskImage.setPosition(l, t, 0, 0);

            // Prepare nine-patch to be USE AS maskNinePatchImage
            gradientMaskImage.draw(canvas);
            // From here on, everything drawn with this paint keeps only where the mask has alpha
            // (SRC_IN), so the gradient and the image fade where the mask fades. The mask must
            // already be on the canvas, which is why it is drawn before any other content.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        // Paint gradient 2-color background
        if (color1 != 0 || color2 != 0) {
            // Gradient end points as fractions of contentHeight. Example: height 50 with positions
            // 0.2 and 0.8 gives y1=10 and y2=40. CLAMP holds color1 above y1 and color2 below y2.
            int y1 = Math.round(contentHeight * posColor1);
            int y2 = Math.round(contentHeight * posColor2);
            LinearGradient shader = new LinearGradient(0, y1, 0, y2, 
                    color1, color2, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawRect(l, t, r, b, paint);
        }

        // Paint image on top of gradient
        if (image != null) {
            Image scaledImage = new Image(image);
            // Each dimension is only ever enlarged, and each on its own, so the aspect ratio is
            // not kept and larger images are never shrunk. Example: an 80x60 image in 100x50
            // content becomes 100x60.
            if (scaleImageToFit) {
                if (scaledImage.getWidth() < contentWidth) {
                    scaledImage.setScaledSize(contentWidth, scaledImage.getHeight());
                }
                if (scaledImage.getHeight() < contentHeight) {
                    scaledImage.setScaledSize(scaledImage.getWidth(), contentHeight);
                }
            }
            if (gradientMaskImage != null) {
                // Top-left of the image in content coordinates when it is centred on the anchor
                // point. Example: contentWidth 100, imageX 0.5 and image width 60 give x = 50 - 30
                // = 20.
                float x = contentWidth * imageX - scaledImage.getWidth() * 0.5f;
                float y = contentHeight * imageY - scaledImage.getHeight() * 0.5f;
                // Prepare mask bitmap to make image "fade"
                gradientMaskImage.setClip(2 /* CROP */, x, y, scaledImage.getWidth(), scaledImage.getHeight()); 
                Bitmap temp = gradientMaskImage.createBitmap();

                // Prepare image bitmap to be painted
                Canvas tempCanvas = new Canvas(temp);
                scaledImage.setPaint(paint);
                scaledImage.draw(tempCanvas, contentWidth * imageX, contentHeight * imageY); 

                // Always center offseted image
                canvas.drawBitmap(temp, l, t, null);

            } else {
                // Always center offseted image
                scaledImage.draw(canvas, l + contentWidth * imageX, t + contentHeight * imageY);
            }
        }

        // Paint backplate overlay
        overlayImage.draw(canvas);

        // The padding tells callers where content starts inside the returned bitmap, at (l, t).
        if (outPadding != null) {
            outPadding.set(shadowPadding);
        }
        return result;
    }

    /**
     * Calculates the padding for {@link #createBackPlate(Resources, int, int, int, int, float, int, float, int, int, float, float, boolean, Rect)}.
     * @param res Resources
     * @param resOverlayId Nine-patch overlay resource id
     * @param outPadding If not null, the padding of the returned Bitmap is set in this object;
     *                   if null, this object is created.
     * @return The padding
     */
    public static Rect getBackPlatePadding(Resources res, int resOverlayId, Rect outPadding) {
        // This is the same padding createBackPlate reports for this overlay, obtained without
        // allocating the output bitmap.
        NinePatchImage image = new CachedNinePatchImage(res, resOverlayId);
        if (outPadding == null) {
            outPadding = new Rect();
        }
        image.getNinePatchPadding(outPadding);
        return outPadding;
    }

    /**
     * Creates the bottom plate for running text and time.
     * 
     * @param res Resources
     * @param contentWidth Width of backplate content
     * @param contentHeight Height of backplate content
     * @param color Color of the plate
     * @param outPadding If not null, the padding of the returned Bitmap is set in this object
     * @return Backplate Bitmap
     */
    public static Bitmap createBottomPlate(Resources res, int contentWidth, int contentHeight, int color, Rect outPadding) {
        // The highlight's decoded height becomes the plate's top padding. Only its width is
        // stretched below.
        Bitmap highlight = BitmapUtils.decodeResource(res, R.drawable.w_plate_highlight_up);

        // stretch highlight to the content width
        highlight = Bitmap.createScaledBitmap(highlight, contentWidth, highlight.getHeight(), true);

        NinePatchImage bottomBar = new CachedNinePatchImage(res, R.drawable.w_plate_time);
        bottomBar.setContentSize(contentWidth, contentHeight);
        bottomBar.setPivotPoint(0f, 0f);
        
        Bitmap result = Bitmap.createBitmap(
                Math.round(bottomBar.getWidth()),
                Math.round(bottomBar.getHeight()) + highlight.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint colorizePaint = bottomBar.getPaint();
        // Multiplies each RGB channel by the matching channel of color, which tints the plate.
        // Example: a white pixel becomes color, and 0x808080 with color 0xff0000 becomes 0x800000.
        colorizePaint.setColorFilter(new LightingColorFilter(color, 0));
        // The bar starts one highlight height down. The highlight is drawn afterwards at the top.
        bottomBar.draw(canvas, 0, highlight.getHeight());

        // paint highlight over bottomBar, starting at top of image 
        canvas.drawBitmap(highlight, 0, 0, null);

        if (outPadding != null) {
            // only top is taken
            outPadding.set(0, highlight.getHeight(), 0, 0);
        }
        return result;
    }

    public static Rect getBottomPlatePadding(Resources res, Rect outPadding) {
        // Must report the same top padding as createBottomPlate. The highlight is decoded only to
        // read its height.
        Bitmap highlight = BitmapUtils.decodeResource(res, R.drawable.w_plate_highlight_up);
        if (outPadding != null) {
            outPadding.set(0, highlight.getHeight(), 0, 0);
        } else {
            outPadding = new Rect(0, highlight.getHeight(), 0, 0);
        }
        return outPadding;
    }

    /**
     * Gets a forecast/state image in correct dpi.
     *
     * @param res The resources to load the image from.
     * @param condition The condition number.
     * @return An image in corresponding resolution, or null if the condition was invalid.
     */
    public static Bitmap getForecastImage(Resources res, int condition) {
        return getForecastImage(res, condition, null);
    }

    /**
     * Gets a forecast/state image in correct dpi.
     *
     * @param res The resources to load the image from.
     * @param condition The condition number.
     * @param opt The options to use when decoding the bitmap.
     * @return An image in corresponding resolution, or null if the condition was invalid.
     */
    public static Bitmap getForecastImage(Resources res, int condition, BitmapFactory.Options opt) {
        return getForecastImage(res, condition, 1f, opt);
    }

    /**
     * Gets a forecast/state image in correct dpi.
     *
     * @param res The resources to load the image from.
     * @param condition The condition number.
     * @param dpi The dpi scaling of the returned image.
     * @return An image in corresponding resolution, or null if the condition was invalid.
     */
    public static Bitmap getForecastImage(Resources res, int condition, float dpi) {
        return getForecastImage(res, condition, dpi, null);
    }

    /**
     * Gets a forecast/state image in correct dpi.
     *
     * @param res The resources to load the image from.
     * @param condition The condition number.
     * @param dpi The dpi scaling of the returned image.
     * @param opt The options to use when decoding the bitmap.
     * @return An image in corresponding resolution, or null if the condition was invalid.
     */
    public static Bitmap getForecastImage(Resources res, int condition, float dpi, BitmapFactory.Options opt) {
        Bitmap ret = null;
        int res_id = 0;
        boolean existForMultipleDpis = false;
        // Maps condition codes to state drawables, and several codes share one image. Any code not
        // listed leaves res_id at 0, so null is returned. The four codes just below
        // Integer.MAX_VALUE select the setup and no-network images.
        switch (condition) {
            case WeatherForecast.SUNNY: // fall through
            case WeatherForecast.HOT:
                res_id = R.drawable.w_state_sunny;
                break;
            case WeatherForecast.MOSTLY_SUNNY:
                res_id = R.drawable.w_state_mostly_sunny;
                break;
            case WeatherForecast.PARTLY_SUNNY:
            case WeatherForecast.INTERMITTENT_CLOUDS:
                res_id = R.drawable.w_state_partly_cloudy;
                break;
            case WeatherForecast.HAZY_SUNSHINE:
                res_id = R.drawable.w_state_haze;
                break;
            case WeatherForecast.MOSTLY_CLOUDY:
                res_id = R.drawable.w_state_mostly_cloudy;
                break;
            case WeatherForecast.CLOUDY:
            case WeatherForecast.DREARY:
                res_id = R.drawable.w_state_cloudy;
                break;
            case WeatherForecast.FOG:
                res_id = R.drawable.w_state_fog;
                break;
            case WeatherForecast.SHOWERS:
            case WeatherForecast.PARTLY_CLOUDY_WITH_SHOWERS:
                res_id = R.drawable.w_state_showers;
                break;
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS:
                res_id = R.drawable.w_state_rain;
                break;
            case WeatherForecast.PARTLY_SUNNY_WITH_SHOWERS:
                res_id = R.drawable.w_state_sunny_rain;
                break;
            case WeatherForecast.THUNDERSTORMS:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS:
            case WeatherForecast.PARTLY_SUNNY_WITH_THUNDER_SHOWERS:
                res_id = R.drawable.w_state_thunder;
                break;
            case WeatherForecast.RAIN:
                res_id = R.drawable.w_state_rain_heavy;
                break;
            case WeatherForecast.FLURRIES:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES:
            case WeatherForecast.PARTLY_SUNNY_WITH_FLURRIES:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW_NIGHT:
                res_id = R.drawable.w_state_flurries;
                break;
            case WeatherForecast.SNOW:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW:
                res_id = R.drawable.w_state_snow;
                break;
            case WeatherForecast.ICE:
            case WeatherForecast.COLD:
                res_id = R.drawable.w_state_ice_cold;
                break;
            case WeatherForecast.SLEET:
            case WeatherForecast.FREEZING_RAIN:
            case WeatherForecast.RAIN_AND_SNOW_MIXED:
                res_id = R.drawable.w_state_sleet;
                break;
            case WeatherForecast.WINDY:
                res_id = R.drawable.w_state_windy;
                break;
            case WeatherForecast.CLEAR_NIGHT:
                res_id = R.drawable.w_state_moon;
                break;
            case WeatherForecast.MOSTLY_CLEAR_NIGHT:
            case WeatherForecast.PARTLY_CLOUDY_NIGHT:
            case WeatherForecast.INTERMITTENT_CLOUDS_NIGHT:
                res_id = R.drawable.w_state_partly_cloudy_night;
                break;
            case WeatherForecast.HAZY_NIGHT:
                res_id = R.drawable.w_state_haze_night;
                break;
            case WeatherForecast.MOSTLY_CLOUDY_NIGHT:
                res_id = R.drawable.w_state_mostly_cloudy_night;
                break;
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT:
                res_id = R.drawable.w_state_rain_night;
                break;
            case WeatherForecast.PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
                res_id = R.drawable.w_state_thunder_night;
                break;
            case WeatherForecast.CONDITION_SETUP_NIGHT:
                res_id = R.drawable.weather_setup_night_small;
                break;
            case WeatherForecast.CONDITION_SETUP_DAY:
                res_id = R.drawable.weather_setup_day_small;
                break;
            case WeatherForecast.CONDITION_NETWORK_ERROR_NIGHT:
                res_id = R.drawable.weather_no_network_night_small;
                existForMultipleDpis = true;
                break;
            case WeatherForecast.CONDITION_NETWORK_ERROR_DAY:
                res_id = R.drawable.weather_no_network_day_small;
                existForMultipleDpis = true;
                break;
            default:
                break;
        }

        if (res_id != 0) {
            // These images are decoded with BitmapFactory and scaled by hand, and opt is ignored
            // on this path. Example: a 48x48 image with dpi 1.5 becomes 72x72, with sizes
            // truncated by the int cast.
            if (existForMultipleDpis) {
                ret = BitmapFactory.decodeResource(res, res_id);
                if (dpi != 1f) {
                    ret = Bitmap.createScaledBitmap(ret, (int) (ret.getWidth() * dpi),
                            (int) (ret.getHeight() * dpi), true);
                }
            } else {
                // All other images go through BitmapUtils, which receives both dpi and opt.
                ret = BitmapUtils.decodeResource(res, res_id, dpi, opt);
            }
        }
        return ret;
    }

    /**
     * Makes a colorized version of original bitmap
     * @param original original bitmap
     * @param color ARGB-color
     * @return new (colorized) Bitmap
     */
    public static Bitmap createColorizedBitmap(Bitmap original, int color) {
        // setup
        Bitmap result = Bitmap.createBitmap(original.getWidth(),
                                   original.getHeight(),
                                   Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        // LightingColorFilter ignores alpha, so the alpha byte of color is applied through the
        // paint instead. The unsigned shift gives 0..255, so 0x80ff0000 yields 128 rather than a
        // negative value.
        paint.setAlpha((color >>> 24));
        
        paint.setColorFilter(new LightingColorFilter(color, 0));

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, paint);
        return result;
    }

    /**
     * Blends two ARGB colors per channel.
     * @param color1 color returned when factor is 0
     * @param color2 color approached as factor grows
     * @param factor 0...255
     * @return blended color
     */
    public static int blendARGB(int color1, int color2, int factor) {
        // Equal colours need no arithmetic and come back unchanged.
        if (color1 == color2) {
            return color1;
        }
        // The weights sum to 256, so >> 8 divides back down to one channel. A factor of 0 returns
        // color1 exactly, but 255 stops one step short: a channel going from 0 to 255 ends at 254.
        // The largest product, 255 * 256, fits easily in an int.
        int invFactor = 256 - factor;
        // >>> 24 keeps alpha unsigned. With >> instead, alphas of 0x80 and above would turn
        // negative.
        int a = ((((color1 >>> 24)       ) * invFactor + (((color2 >>> 24)       ) * factor)) >> 8); 
        int r = ((((color1 >> 16) & 0xFF) * invFactor + (((color2 >> 16) & 0xFF) * factor)) >> 8); 
        int g = ((((color1 >> 8)  & 0xFF) * invFactor + (((color2 >> 8)  & 0xFF) * factor)) >> 8); 
        int b = ((((color1)       & 0xFF) * invFactor + (((color2)       & 0xFF) * factor)) >> 8); 
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

}
