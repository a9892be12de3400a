package com.sonyericsson.advancedwidget.weather;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherBroker;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Label;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import weatherservice.WeatherService;

/**
 * The program's start under Robolectric, which stands in for the phone: starts the weather
 * service stand-in, hosts the widget named by -Dwidget (wide) in WeatherWidget with the city
 * -Dcityid and -Dcityname (1065, Stockholm) as its customization, takes it through its lifecycle, writes
 * target/start-WIDGET.png and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("widget", "wide");
        String widget = "wide".equals(name) ? WideWeatherWidget.class.getName() : name;
        WeatherService service = new WeatherService(0);
        System.setProperty(WeatherBroker.URL_HOST_PROPERTY, service.getUrlHost());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherWidget.class);
        intent.putExtra(WidgetTestActivity.EXTRA_WIDGET, widget);
        Bundle customization = new Bundle();
        customization.putString("cityid", System.getProperty("cityid", "1065"));
        customization.putString("cityname", System.getProperty("cityname", "Stockholm"));
        intent.putExtra(WidgetTestActivity.EXTRA_CUSTOMIZE, customization);
        ActivityController<WeatherWidget> host = Robolectric.buildActivity(WeatherWidget.class, intent).setup();
        for (int i = 0; i < 50; i++) {
            Looping.advance(100);
            Thread.sleep(20);
        }

        View screen = host.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Widget " + widget + " shows: " + texts(host.get()));
        System.out.println("Screen written to " + png.getAbsolutePath());
        host.pause().stop().destroy();
        service.stop();
    }

    /** The texts of the visible labels in the widget view's component trees. */
    private static LinkedHashSet<String> texts(WeatherWidget host) throws IllegalAccessException {
        LinkedHashSet<String> texts = new LinkedHashSet<String>();
        View view = ((android.view.ViewGroup)host.findViewById(android.R.id.content)).getChildAt(0);
        view = ((android.view.ViewGroup)view).getChildAt(0);
        for (Class<?> c = view.getClass(); c != View.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Component.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    collect((Component)field.get(view), texts);
                }
            }
        }
        return texts;
    }

    private static void collect(Component component, LinkedHashSet<String> texts) {
        if (component == null || !component.isVisible()) {
            return;
        }
        if (component instanceof Label && ((Label)component).getText() != null
                && ((Label)component).getText().trim().length() > 0) {
            texts.add(((Label)component).getText().trim());
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            collect(component.getChild(i), texts);
        }
    }
}
