package com.sonyericsson.advancedwidget.weather.wide;

/**
 * The public API of this Advanced Widget.
 */
public class ExpandedProtocol {

    /**
     * The minimum width of the Advanced Widget.
     */
    public static final String WIDGET_WIDTH = "com.sonyericsson.advancedwidget.weather.widgetWidth";

    /**
     * The minimum height of the Advanced Widget.
     */
    public static final String WIDGET_HEIGHT = "com.sonyericsson.advancedwidget.weather.widgetHeight";

    /**
     * Action to send to request an RefreshSnapshot from the widget.
     */
    public static final String REFRESH_SNAPSHOT = "com.sonyericsson.advancedwidget.weather.RefreshSnapshot";

    /**
     * Action to send to request an animation from the widget.
     */
    public static final String REFRESH_ANIMATION = "com.sonyericsson.advancedwidget.weather.RefreshAnimation";

    /**
     * Indicates animation id, which animation is requested.
     */
    public static final String KEY_ANIMATION_ID = "AnimationId";

    /**
     * Optional parameter. Can be used when requesting an animation or refreshing snapshot to
     * indicate which seed (number) the requested animation or snapshot should be based on.
     */
    public static final String KEY_ANIMATION_SEED = "AnimationSeed";

    /**
     * Optional parameter. Can be used when requesting an animation to indicate the elapsed time
     * between current frame and next frame. If not set a default value will be used, appropriate
     * for most animations.
     */
    public static final String KEY_ANIMATION_TIME = "AnimationTime";

    /**
     * Optional parameter. Can be used when requesting an animation to setup an animation. Can
     * for example be used to indicate if there should be one or several "sub-animations". Most
     * animations should not need this, but if setup parameters are required a Bundle MUST be
     * sent as the "AnimationSetupBundle". A Boolean could for example be added like this:
     * <br><code>
     * Intent i = ...<br>
     * Bundle animationSetupBundle = new Bundle();<br>
     * animationSetupBundle.putBoolean("xxx", true);<br>
     * i.putExtra(KEY_SETUP_BUNDLE, animationSetupBundle);<br>
     * </code>
     */
    public static final String KEY_SETUP_BUNDLE = "AnimationSetupBundle";

    /**
     * Used when sending Intents to request animations/snapshots as an extra
     * with a Bundle that contains the according parameters.
     *
     * <pre>
     * Example intent extras:
     * ExpandedProtocol.INTENT_EXTRA_ANIMATION_BUNDLE (Bundle containing parameters)
     *
     *          KEY: KEY_ANIMATION_ID
     * optional KEY: KEY_ANIMATION_SEED
     * optional KEY: KEY_ANIMATION_TIME
     * optional KEY: KEY_SETUP_BUNDLE    (Bundle)
     * </pre>
     */
    public static final String INTENT_EXTRA_ANIMATION_BUNDLE = "AnimationBundle";

}
