/*
 * Stand-in for the weather service that forecast/WeatherBroker talks to. It is not the real
 * service: a small HTTP server on the JDK alone that answers city-find.asp and weather-data.asp
 * from its own city table, with forecasts computed from the city, the date and the metric flag.
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class WeatherService {
    /** id, city, country, latitude, longitude, GMT offset in hours */
    private static final String[][] CITIES = {
            {"1001", "Amsterdam", "Netherlands", "52.37", "4.89", "1"},
            {"1002", "Ankara", "Turkey", "39.93", "32.86", "3"},
            {"1003", "Astana", "Kazakhstan", "51.17", "71.45", "5"},
            {"1004", "Asuncion", "Paraguay", "-25.26", "-57.58", "-3"},
            {"1005", "Athens", "Greece", "37.98", "23.73", "2"},
            {"1006", "Bangkok", "Thailand", "13.75", "100.50", "7"},
            {"1007", "Beijing", "China", "39.90", "116.41", "8"},
            {"1008", "Belgrade", "Serbia", "44.79", "20.45", "1"},
            {"1009", "Berlin", "Germany", "52.52", "13.40", "1"},
            {"1010", "Bern", "Switzerland", "46.95", "7.45", "1"},
            {"1011", "Bogota", "Colombia", "4.71", "-74.07", "-5"},
            {"1012", "Brasilia", "Brazil", "-15.79", "-47.88", "-3"},
            {"1013", "Bratislava", "Slovakia", "48.15", "17.11", "1"},
            {"1014", "Brussels", "Belgium", "50.85", "4.35", "1"},
            {"1015", "Bucharest", "Romania", "44.43", "26.10", "2"},
            {"1016", "Budapest", "Hungary", "47.50", "19.04", "1"},
            {"1017", "Buenos Aires", "Argentina", "-34.60", "-58.38", "-3"},
            {"1018", "Cairo", "Egypt", "30.04", "31.24", "2"},
            {"1019", "Canberra", "Australia", "-35.28", "149.13", "10"},
            {"1020", "Cape Town", "South Africa", "-33.92", "18.42", "2"},
            {"1021", "Caracas", "Venezuela", "10.48", "-66.90", "-4"},
            {"1022", "Copenhagen", "Denmark", "55.68", "12.57", "1"},
            {"1023", "Dhaka", "Bangladesh", "23.81", "90.41", "6"},
            {"1024", "Dublin", "Ireland", "53.35", "-6.26", "0"},
            {"1025", "Guatemala City", "Guatemala", "14.63", "-90.51", "-6"},
            {"1026", "Hanoi", "Vietnam", "21.03", "105.85", "7"},
            {"1027", "Helsinki", "Finland", "60.17", "24.94", "2"},
            {"1028", "Hong Kong", "Hong Kong", "22.32", "114.17", "8"},
            {"1029", "Jakarta", "Indonesia", "-6.21", "106.85", "7"},
            {"1030", "Jerusalem", "Israel", "31.77", "35.21", "2"},
            {"1031", "Kiev", "Ukraine", "50.45", "30.52", "2"},
            {"1032", "Kingston", "Jamaica", "18.02", "-76.80", "-5"},
            {"1033", "Kuala Lumpur", "Malaysia", "3.14", "101.69", "8"},
            {"1034", "La Paz", "Bolivia", "-16.49", "-68.12", "-4"},
            {"1035", "Lima", "Peru", "-12.05", "-77.04", "-5"},
            {"1036", "Lisbon", "Portugal", "38.72", "-9.14", "0"},
            {"1037", "Ljubljana", "Slovenia", "46.06", "14.51", "1"},
            {"1038", "London", "United Kingdom", "51.51", "-0.13", "0"},
            {"1039", "Madrid", "Spain", "40.42", "-3.70", "1"},
            {"1040", "Managua", "Nicaragua", "12.11", "-86.24", "-6"},
            {"1041", "Manila", "Philippines", "14.60", "120.98", "8"},
            {"1042", "Mexico City", "Mexico", "19.43", "-99.13", "-6"},
            {"1043", "Montevideo", "Uruguay", "-34.90", "-56.16", "-3"},
            {"1044", "Moscow", "Russia", "55.76", "37.62", "3"},
            {"1045", "New Delhi", "India", "28.61", "77.21", "5.5"},
            {"1046", "Oslo", "Norway", "59.91", "10.75", "1"},
            {"1047", "Ottawa", "Canada", "45.42", "-75.70", "-5"},
            {"1048", "Panama City", "Panama", "8.98", "-79.52", "-5"},
            {"1049", "Paris", "France", "48.86", "2.35", "1"},
            {"1050", "Prague", "Czech Republic", "50.08", "14.44", "1"},
            {"1051", "Quito", "Ecuador", "-0.18", "-78.47", "-5"},
            {"1052", "Reykjavik", "Iceland", "64.15", "-21.94", "0"},
            {"1053", "Riga", "Latvia", "56.95", "24.11", "2"},
            {"1054", "Rome", "Italy", "41.90", "12.50", "1"},
            {"1055", "San Jose", "Costa Rica", "9.93", "-84.08", "-6"},
            {"1056", "San Juan", "Puerto Rico", "18.47", "-66.11", "-4"},
            {"1057", "San Salvador", "El Salvador", "13.69", "-89.22", "-6"},
            {"1058", "Santiago", "Chile", "-33.45", "-70.67", "-4"},
            {"1059", "Santo Domingo", "Dominican Republic", "18.49", "-69.93", "-4"},
            {"1060", "Sarajevo", "Bosnia and Herzegovina", "43.86", "18.41", "1"},
            {"1061", "Seoul", "Republic of Korea", "37.57", "126.98", "9"},
            {"1062", "Singapore", "Singapore", "1.35", "103.82", "8"},
            {"1063", "Skopje", "Macedonia", "41.99", "21.43", "1"},
            {"1064", "Sofia", "Bulgaria", "42.70", "23.32", "2"},
            {"1065", "Stockholm", "Sweden", "59.33", "18.07", "1"},
            {"1066", "Taipei", "Taiwan", "25.03", "121.57", "8"},
            {"1067", "Tallinn", "Estonia", "59.44", "24.75", "2"},
            {"1068", "Tegucigalpa", "Honduras", "14.07", "-87.19", "-6"},
            {"1069", "Tehran", "Iran", "35.69", "51.39", "3.5"},
            {"1070", "Tirana", "Albania", "41.33", "19.82", "1"},
            {"1071", "Tokyo", "Japan", "35.68", "139.69", "9"},
            {"1072", "Vaduz", "Liechtenstein", "47.14", "9.52", "1"},
            {"1073", "Vienna", "Austria", "48.21", "16.37", "1"},
            {"1074", "Vilnius", "Lithuania", "54.69", "25.28", "2"},
            {"1075", "Warsaw", "Poland", "52.23", "21.01", "1"},
            {"1076", "Washington, D.C.", "United States", "38.91", "-77.04", "-5"},
            {"1077", "Wellington", "New Zealand", "-41.29", "174.78", "12"},
            {"1078", "Zagreb", "Croatia", "45.81", "15.98", "1"},
    };

    private static final String PATH = "/widget/sonyericsson2/";

    private final HttpServer mServer;

    public WeatherService(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(PATH + "city-find.asp", e -> answer(e, findCity(query(e))));
        mServer.createContext(PATH + "weather-data.asp", e -> answer(e, weatherData(query(e), getUrlHost() + "/pages/")));
        mServer.start();
    }

    /** The value for the urlHost setting that points WeatherBroker at this server. */
    public String getUrlHost() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/widget";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherService service = new WeatherService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("-Dcom.sonyericsson.advancedwidget.weather.urlHost=" + service.getUrlHost());
    }

    private static Map<String, String> query(HttpExchange e) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = e.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void answer(HttpExchange e, String xml) throws IOException {
        byte[] body = xml == null ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml)
                .getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        e.sendResponseHeaders(xml == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    /** Every city whose name contains the search text, without regard to case. */
    static String findCity(Map<String, String> q) {
        String name = q.getOrDefault("location", "").trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder("<citylist>");
        for (String[] c : CITIES) {
            if (name.length() > 0 && c[1].toLowerCase(Locale.ROOT).contains(name)) {
                sb.append("<location city=\"").append(c[1]).append("\" state=\"").append(c[2])
                        .append("\" location=\"cityId:").append(c[0]).append("\"/>");
            }
        }
        return sb.append("</citylist>").toString();
    }

    /** The city by id (any "name:" prefix is dropped), or the one nearest to slat/slon. */
    static String[] city(Map<String, String> q) {
        String id = q.get("location");
        if (id != null) {
            id = id.substring(id.indexOf(':') + 1);
            for (String[] c : CITIES) {
                if (c[0].equals(id)) {
                    return c;
                }
            }
            return null;
        }
        try {
            double lat = Math.toRadians(Double.parseDouble(q.get("slat")));
            double lon = Math.toRadians(Double.parseDouble(q.get("slon")));
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] c : CITIES) {
                double clat = Math.toRadians(Double.parseDouble(c[3]));
                double dlon = Math.toRadians(Double.parseDouble(c[4])) - lon;
                double d = Math.acos(Math.max(-1, Math.min(1, Math.sin(lat) * Math.sin(clat)
                        + Math.cos(lat) * Math.cos(clat) * Math.cos(dlon))));
                if (d < best) {
                    best = d;
                    nearest = c;
                }
            }
            return nearest;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String weatherData(Map<String, String> q, String pages) {
        String[] c = city(q);
        return c == null ? null : weatherData(c, "1".equals(q.get("metric")), System.currentTimeMillis(), pages);
    }

    /** The forecast of a city at a time: four days from the city's own date on. */
    static String weatherData(String[] c, boolean metric, long now, String pages) {
        float offset = Float.parseFloat(c[5]);
        long local = now + (long) (offset * 3600000);
        long day = Math.floorDiv(local, 86400000L);
        int hour = (int) (Math.floorMod(local, 86400000L) / 3600000);
        double lat = Double.parseDouble(c[3]);
        String url = pages + "%s.aspx?cityid=" + c[0];
        StringBuilder sb = new StringBuilder("<weatherdata><local>");
        sb.append("<city>").append(c[1]).append("</city><state>").append(c[2]).append("</state>");
        sb.append("<lat>").append(c[3]).append("</lat><lon>").append(c[4]).append("</lon>");
        sb.append("<currentGmtOffset>").append(c[5]).append("</currentGmtOffset></local>");
        int[][] days = new int[4][];
        for (int i = 0; i < 4; i++) {
            days[i] = day(Integer.parseInt(c[0]), day + i, lat);
        }
        boolean night = hour < 6 || hour >= 21;
        // The current temperature runs from the low at 4 o'clock to the high at 16 o'clock.
        double share = (1 - Math.cos(Math.PI * ((hour + 20) % 24) / 12.0)) / 2;
        int current = (int) Math.round(days[0][2] + (days[0][1] - days[0][2]) * share);
        sb.append("<currentconditions><temperature>").append(unit(current, metric))
                .append("</temperature><realfeel>").append(unit(current - days[0][3], metric))
                .append("</realfeel><weathericon>").append(night ? nightCode(days[0][0]) : days[0][0])
                .append("</weathericon><url>").append(String.format(url, "current")).append("</url></currentconditions>");
        sb.append("<forecast><url>").append(String.format(url, "forecast")).append("</url>");
        for (int i = 0; i < 4; i++) {
            int[] d = days[i];
            sb.append("<day><url>").append(String.format(url, "details")).append("&amp;day=").append(i + 1).append("</url>");
            period(sb, "daytime", d[0], d[1], d[2], d[3], metric);
            period(sb, "nighttime", nightCode(d[0]), d[2] + 2, d[2] - 2, d[3], metric);
            sb.append("</day>");
        }
        return sb.append("</forecast></weatherdata>").toString();
    }

    private static void period(StringBuilder sb, String tag, int icon, int high, int low, int chill, boolean metric) {
        sb.append('<').append(tag).append("><weathericon>").append(icon).append("</weathericon>");
        sb.append("<hightemperature>").append(unit(high, metric)).append("</hightemperature>");
        sb.append("<lowtemperature>").append(unit(low, metric)).append("</lowtemperature>");
        sb.append("<realfeelhigh>").append(unit(high - chill, metric)).append("</realfeelhigh>");
        sb.append("<realfeellow>").append(unit(low - chill, metric)).append("</realfeellow>");
        sb.append("</").append(tag).append('>');
    }

    private static int unit(int celsius, boolean metric) {
        return metric ? celsius : Math.round(celsius * 9 / 5f + 32);
    }

    /**
     * The day code, high, low and wind chill of a city on a day since 1970, in Celsius. The mean
     * falls with the latitude and swings with the season, coldest in mid-January in the north.
     */
    static int[] day(int cityId, long epochDay, double lat) {
        Random r = new Random(cityId * 100003L + epochDay);
        double season = Math.cos(2 * Math.PI * (Math.floorMod(epochDay, 365) - 15) / 365.0);
        double mean = 28 - 0.4 * Math.abs(lat) - Math.signum(lat) * Math.abs(lat) / 4 * season + r.nextInt(7) - 3;
        int high = (int) Math.round(mean + 4);
        int low = (int) Math.round(mean - 4);
        int[] codes = high <= 1 ? new int[] {1, 6, 7, 19, 20, 22, 23, 24, 31}
                : high <= 6 ? new int[] {1, 3, 6, 7, 8, 11, 12, 18, 25, 26, 29, 32}
                : new int[] {1, 2, 3, 4, 5, 6, 7, 11, 12, 13, 14, 15, 16, 18, 32, 30};
        return new int[] {codes[r.nextInt(codes.length)], high, low, r.nextInt(4)};
    }

    /** The night code that goes with a day code. */
    static int nightCode(int code) {
        switch (code) {
            case 1: case 30: return 33;
            case 2: case 3: case 4: return 33 + code - 1;
            case 5: return 37;
            case 6: case 7: case 8: return 38;
            case 12: case 13: case 14: return 40;
            case 15: case 16: case 17: return 41;
            case 19: case 20: case 21: return 43;
            case 22: case 23: return 44;
            default: return code;
        }
    }
}
