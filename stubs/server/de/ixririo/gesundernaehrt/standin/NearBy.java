// Stand-in for the near-by endpoints of backend.example and service.example and for Google's
// reverse geocoder and static map image on maps.googleapis.com, registered on StandInServer.
// Answers are computed from stubs/server/nearby.json (doctors, midwives, courses, offices):
// zip searches match the start of each entry's zip, the midwife detail matches user_id and the
// lokal flag, the around search the lat/lng box, the geocoder gives the zip of the nearest entry;
// the static map is the plain placeholder stubs/server/staticmap.png.
package de.ixririo.gesundernaehrt.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class NearBy {

    static final File DATA = new File("stubs/server/nearby.json");

    /** The keys of a midwife that her search row carries; the rest comes with her detail. */
    static final List<String> MIDWIFE_ROW = Arrays.asList(
            "user_id", "firstname", "lastname", "name", "street", "zip", "city", "lokal", "loc");

    static void register() {
        StandInServer.handle("/external/search_frauenaerzte_by_zip.php", (path, query, body) -> byZip("aerzte", query));
        StandInServer.handle("/external/search_aemter_by_zip.php", (path, query, body) -> byZip("aemter", query));
        StandInServer.handle("/external/search_hebammen_by_zip.php", (path, query, body) ->
                "detail".equals(query.get("type")) ? midwife(query) : byZip(query.get("type"), query));
        StandInServer.handle("/external/search_frauenaerzte.php", NearBy::around);
        StandInServer.handle("/maps/api/geocode/json", NearBy::geocode);
        StandInServer.handle("/maps/api/staticmap", (path, query, body) ->
                Files.readAllBytes(new File("stubs/server/staticmap.png").toPath()));
    }

    static JsonArray entries(String kind) throws Exception {
        return StandInServer.json(DATA).getAsJsonObject().getAsJsonArray(kind);
    }

    static byte[] answer(JsonElement json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] byZip(String kind, Map<String, String> query) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonElement e : entries(kind)) {
            JsonObject entry = e.getAsJsonObject();
            if (!entry.get("zip").getAsString().startsWith(query.get("zip"))) continue;
            if ("hebammen".equals(kind)) {
                JsonObject row = new JsonObject();
                for (Map.Entry<String, JsonElement> field : entry.entrySet()) {
                    if (MIDWIFE_ROW.contains(field.getKey())) row.add(field.getKey(), field.getValue());
                }
                entry = row;
            }
            out.add(entry);
        }
        return answer(out);
    }

    static byte[] midwife(Map<String, String> query) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonElement e : entries("hebammen")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.has("user_id") && entry.get("user_id").getAsString().equals(query.get("hebammenId"))
                    && String.valueOf(entry.get("lokal").getAsBoolean()).equals(query.get("isLocal"))) {
                out.add(entry);
            }
        }
        return answer(out);
    }

    /** The doctors inside the box of deltaLat by deltaLng degrees around lat/lng. */
    static byte[] around(String path, Map<String, String> query, String body) throws Exception {
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        double halfLat = Double.parseDouble(query.get("deltaLat")) / 2;
        double halfLng = Double.parseDouble(query.get("deltaLng")) / 2;
        JsonArray out = new JsonArray();
        for (JsonElement e : entries("aerzte")) {
            JsonObject loc = e.getAsJsonObject().getAsJsonObject("loc");
            if (Math.abs(loc.get("lat").getAsDouble() - lat) <= halfLat
                    && Math.abs(loc.get("lng").getAsDouble() - lng) <= halfLng) {
                out.add(e);
            }
        }
        return answer(out);
    }

    /** Google's geocode answer holding the postal code of the known entry nearest to latlng. */
    static byte[] geocode(String path, Map<String, String> query, String body) throws Exception {
        String[] latLng = query.get("latlng").split(",");
        double lat = Double.parseDouble(latLng[0]);
        double lng = Double.parseDouble(latLng[1]);
        String zip = null;
        double best = Double.MAX_VALUE;
        for (String kind : new String[]{"aerzte", "hebammen", "kurse", "aemter"}) {
            for (JsonElement e : entries(kind)) {
                JsonObject loc = e.getAsJsonObject().getAsJsonObject("loc");
                double dLat = loc.get("lat").getAsDouble() - lat;
                double dLng = (loc.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLng * dLng < best) {
                    best = dLat * dLat + dLng * dLng;
                    zip = e.getAsJsonObject().get("zip").getAsString();
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", zip == null ? "ZERO_RESULTS" : "OK");
        JsonArray results = new JsonArray();
        if (zip != null) {
            JsonObject component = new JsonObject();
            JsonArray types = new JsonArray();
            types.add(new JsonPrimitive("postal_code"));
            component.add("types", types);
            component.addProperty("long_name", zip);
            component.addProperty("short_name", zip);
            JsonArray components = new JsonArray();
            components.add(component);
            JsonObject result = new JsonObject();
            result.add("address_components", components);
            results.add(result);
        }
        out.add("results", results);
        return answer(out);
    }
}
