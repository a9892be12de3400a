package com.sonyericsson.advancedwidget.weather;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherBroker;

import java.io.File;
import java.io.FileOutputStream;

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
        String widget = "wide".equals(name) ? WideWeatherWidget.class.getName()
                : "tall".equals(name) ? TallWeatherWidget.class.getName()
                : "picker".equals(name) ? SemcWidget.class.getName() : name;
        WeatherService service = new WeatherService(0);
        System.setProperty(WeatherBroker.URL_HOST_PROPERTY, service.getUrlHost());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherWidget.class);
        intent.putExtra(WidgetTestActivity.EXTRA_WIDGET, widget);
        Bundle customization = new Bundle();
        customization.putString("cityid", System.getProperty("cityid", "1065"));
        customization.putString("cityname", System.getProperty("cityname", "Stockholm"));
        // The style the picking widget is customized with: 0 wide, 1 tall.
        customization.putString("style", System.getProperty("style", "1"));
        intent.putExtra(WidgetTestActivity.EXTRA_CUSTOMIZE, customization);
        // The tall widget names no span of its own: it takes 2 x 3 cells.
        if ("tall".equals(name)) {
            intent.putExtra(WidgetTestActivity.EXTRA_SPAN, new int[] {2, 3});
        }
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
        View view = ((android.view.ViewGroup)host.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Widget " + widget + " shows: " + Screen.texts(((android.view.ViewGroup)view).getChildAt(0)));
        System.out.println("Screen written to " + png.getAbsolutePath());
        host.pause().stop().destroy();
        service.stop();
    }
}
