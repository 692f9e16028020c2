/*
 * Stand-in for the weather service that WeatherTask calls, which can't be reached from here.
 * JDK only: java stubs/weather/WeatherServer.java [port] (default 8089, the port of the app's
 * default weather URL). It answers GET /data/2.5/weather?q=<city> with the current weather of
 * that city from cities.csv beside it, in the service's JSON shape (weather[].main/icon,
 * main.temp/temp_min/temp_max in Kelvin, name, sys.country); an unknown city gets a 404.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    public static final Path DATA = Paths.get("stubs", "weather", "cities.csv");

    private final Map<String, String[]> cities = new HashMap<>();
    private final HttpServer server;

    public WeatherServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] city = line.split(",");
                cities.put(city[0].toLowerCase(Locale.ROOT), city);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String name = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("q=")) {
                // "q=London,uk" asks for London.
                name = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8).split(",")[0].trim();
            }
        }
        String[] city = cities.get(name.toLowerCase(Locale.ROOT));
        int status = city == null ? 404 : 200;
        String body = city == null
                ? "{\"cod\":\"404\",\"message\":\"city not found\"}"
                : String.format(Locale.ROOT, "{\"weather\":[{\"main\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s},"
                        + "\"name\":\"%s\",\"sys\":{\"country\":\"%s\"}}",
                        city[2], city[3], city[4], city[5], city[6], city[0], city[1]);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, DATA);
        System.out.println("weather stand-in on http://localhost:" + server.port() + "/data/2.5/weather?q=<city>");
    }
}
