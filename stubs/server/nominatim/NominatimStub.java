// Stand-in for a Nominatim server, which this machine can't reach. It answers
// GET /reverse?format=json&lat=…&lon=…&accept-language=…&zoom=… with the display_name and address
// of the place in a CSV file (places.csv beside this file) nearest to lat/lon. Address parts finer
// than zoom are left out, as Nominatim does; accept-language is accepted and not used.
// Start: java stubs/server/nominatim/NominatimStub.java [port, 8089] [places file]
package nominatim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NominatimStub {
    public static final String PLACES = "stubs/server/nominatim/places.csv";
    /** The coarsest zoom at which each address part is given. */
    private static final Map<String, Integer> ZOOM = Map.of("neighbourhood", 16, "suburb", 14, "hamlet", 14,
            "village", 12, "town", 10, "city_district", 12, "city", 10, "county", 8, "state", 5, "country", 3);

    private final HttpServer server;
    private final String[] columns;
    private final List<String[]> places;

    private NominatimStub(HttpServer server, List<String> lines) {
        this.server = server;
        this.columns = lines.get(0).split(",", -1);
        this.places = lines.stream().skip(1).filter(line -> !line.isBlank()).map(line -> line.split(",", -1)).toList();
        server.createContext("/", this::handle);
    }

    public static NominatimStub start(int port, Path placesFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        NominatimStub stub = new NominatimStub(server, Files.readAllLines(placesFile, StandardCharsets.UTF_8));
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        // The format parameter is never read, so every reply is JSON, unlike Nominatim, which also
        // answers in XML, jsonv2 and GeoJSON as format asks.
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/reverse")) {
            reply(exchange, 404, "{\"error\":\"Unknown request\"}");
            return;
        }
        double lat;
        double lon;
        int zoom;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
            zoom = Integer.parseInt(query.getOrDefault("zoom", "18"));
        } catch (NullPointerException | NumberFormatException e) {
            reply(exchange, 400, "{\"error\":\"Need numeric lat, lon and zoom\"}");
            return;
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] place : places) {
            double d = distance(lat, lon, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        if (nearest == null) {
            reply(exchange, 200, "{\"error\":\"Unable to geocode\"}");
            return;
        }
        StringBuilder address = new StringBuilder();
        StringBuilder displayName = new StringBuilder();
        for (int i = 2; i < columns.length; i++) {
            if (i < nearest.length && !nearest[i].isEmpty() && ZOOM.getOrDefault(columns[i], 18) <= zoom) {
                address.append(address.length() == 0 ? "" : ",").append(json(columns[i])).append(':').append(json(nearest[i]));
                displayName.append(displayName.length() == 0 ? "" : ", ").append(nearest[i]);
            }
        }
        // The reply carries only display_name and address, unlike Nominatim, whose reverse result
        // also holds fields such as place_id, osm_type, osm_id, lat, lon and boundingbox; here
        // display_name joins the kept parts in the CSV column order.
        reply(exchange, 200, "{\"display_name\":" + json(displayName.toString()) + ",\"address\":{" + address + "}}");
    }

    /** Great-circle distance in radians. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    private static String json(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        NominatimStub stub = start(port, Path.of(args.length > 1 ? args[1] : PLACES));
        System.out.println("Nominatim stand-in on http://localhost:" + stub.port() + "/reverse");
    }
}
