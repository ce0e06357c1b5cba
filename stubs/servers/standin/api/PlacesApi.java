package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.Http;

/**
 * Stand-in for the maps' places nearby search (maps.googleapis.com, which can't be had here):
 * GET /maps/api/place/nearbysearch/json?location=<lat>,<lng>&radius=<metres>&key=.. answers the
 * places of the state within the radius of the location (great-circle distance) as results[] with
 * name and geometry.location.lat / lng.
 */
public final class PlacesApi implements HttpHandler {
    private static final double EARTH_RADIUS_M = 6371008.8;
    private final ApiState state;

    public PlacesApi(ApiState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        double lat, lng, radius;
        // The key parameter is never read; the Places service refuses a missing or invalid key
        // with REQUEST_DENIED.
        try {
            String[] location = Http.query(ex, "location").split(",");
            lat = Double.parseDouble(location[0]);
            lng = Double.parseDouble(location[1]);
            radius = Double.parseDouble(Http.query(ex, "radius"));
        } catch (RuntimeException e) {
            Http.json(ex, 400, ApiHandler.map("results", List.of(), "status", "INVALID_REQUEST"));
            return;
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (ApiState.Place place : state.places) {
            if (distance(lat, lng, place.latitude(), place.longitude()) <= radius) {
                // Results hold only name and geometry, unlike the service's fuller place entries
                // with fields such as place_id.
                results.add(ApiHandler.map("name", place.name(), "geometry",
                        ApiHandler.map("location", ApiHandler.map("lat", place.latitude(), "lng", place.longitude()))));
            }
        }
        Http.json(ex, 200, ApiHandler.map("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /** Metres between two positions (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }
}
