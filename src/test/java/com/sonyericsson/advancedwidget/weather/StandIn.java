package com.sonyericsson.advancedwidget.weather;

import com.sonyericsson.advancedwidget.weather.forecast.WeatherBroker;

import java.io.IOException;

import org.junit.rules.ExternalResource;

import weatherservice.WeatherService;

/** The weather service stand-in on a free loopback port for each test, with WeatherBroker's setting pointed at it. */
public class StandIn extends ExternalResource {
    private WeatherService mService;
    private int mPort;

    @Override
    protected void before() throws IOException {
        mService = new WeatherService(0);
        mPort = Integer.parseInt(mService.getUrlHost().replaceAll(".*:(\\d+)/.*", "$1"));
        System.setProperty(WeatherBroker.URL_HOST_PROPERTY, mService.getUrlHost());
    }

    @Override
    protected void after() {
        mService.stop();
        System.clearProperty(WeatherBroker.URL_HOST_PROPERTY);
    }

    public String getUrlHost() {
        return mService.getUrlHost();
    }

    public void stop() {
        mService.stop();
    }

    /** Serves again on the same port after stop(). */
    public void restart() throws IOException {
        mService = new WeatherService(mPort);
    }
}
