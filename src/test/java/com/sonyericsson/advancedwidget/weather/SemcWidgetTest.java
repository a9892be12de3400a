/*
 * Drives WeatherWidget as host of SemcWidget through a test activity, passing the widget class, a
 * widget id and optionally a customize bundle as extras. Without a bundle the host shows a
 * two-item style picker, and a pick builds the tall or wide content view sized in 80 dp cells. A
 * later host with the same id is expected to show that style without asking. A bundle's style
 * string picks the style directly, and an unknown or missing one makes the host finish.
 */
package com.sonyericsson.advancedwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;
import com.sonyericsson.advancedwidget.weather.tall.TallWeatherWidgetView;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherCollapsedView;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The style-picking widget hosted by WeatherWidget. */
@RunWith(RobolectricTestRunner.class)
public class SemcWidgetTest {

    /**
     * setup() creates, starts, resumes and shows the activity, so the picker or the content view
     * already exists when the controller is returned.
     */
    private static ActivityController<WeatherWidget> host(UUID id, Bundle customization) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherWidget.class);
        intent.putExtra(WidgetTestActivity.EXTRA_WIDGET, SemcWidget.class.getName());
        intent.putExtra(WidgetTestActivity.EXTRA_WIDGET_ID, id.toString());
        if (customization != null) {
            intent.putExtra(WidgetTestActivity.EXTRA_CUSTOMIZE, customization);
        }
        return Robolectric.buildActivity(WeatherWidget.class, intent).setup();
    }

    /** Picks a style in the host's picker and returns the content view shown. */
    private static View pick(WeatherWidget host, int style) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The item order fixes the indices: 0 is Expandable and 1 is Standard, which the callers
        // rely on.
        assertEquals(Arrays.asList("Expandable", "Standard"),
                Arrays.stream(shadowOf(picker).getItems()).map(Object::toString).toList());
        shadowOf(picker).clickOnItem(style);
        assertFalse(host.isFinishing());
        return Screen.find(host.getWindow().getDecorView(), WeatherWidgetView.class);
    }

    @Test
    public void thePickerBuildsEitherStyleAndARestartRestoresIt() {
        // One cell is 80 dp in pixels; at density 1 the tall view must be 160 by 240 pixels and
        // the wide one 320 by 80.
        float cell = 80 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        UUID tallId = UUID.randomUUID();
        ActivityController<WeatherWidget> first = host(tallId, null);
        View tall = pick(first.get(), 1);
        assertTrue(tall instanceof TallWeatherWidgetView);
        assertEquals(Math.round(2 * cell), tall.getLayoutParams().width);
        assertEquals(Math.round(3 * cell), tall.getLayoutParams().height);
        // Taking the first host through pause, stop and destroy ends it before a second host with
        // the same id starts.
        first.pause().stop().destroy();

        // Resetting the shadow forgets the first picker, so a null latest dialog proves the
        // restored host showed none.
        ShadowAlertDialog.reset();
        WeatherWidget restored = host(tallId, null).get();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(Screen.find(restored.getWindow().getDecorView(), TallWeatherWidgetView.class));

        View wide = pick(host(UUID.randomUUID(), null).get(), 0);
        assertTrue(wide instanceof WideWeatherCollapsedView);
        assertEquals(Math.round(4 * cell), wide.getLayoutParams().width);
        assertEquals(Math.round(cell), wide.getLayoutParams().height);
    }

    @Test
    public void aCustomizeBundleChoosesTheStyleAndAnUnknownOneIsRefused() {
        Bundle wide = new Bundle();
        wide.putString("style", "0");
        WeatherWidget host = host(UUID.randomUUID(), wide).get();
        assertNotNull(Screen.find(host.getWindow().getDecorView(), WideWeatherCollapsedView.class));

        Bundle unknown = new Bundle();
        unknown.putString("style", "7");
        assertTrue(host(UUID.randomUUID(), unknown).get().isFinishing());
        // An empty bundle has no style at all and is refused like the unknown style 7.
        assertTrue(host(UUID.randomUUID(), new Bundle()).get().isFinishing());
    }
}
