/*
 * Stand-in for the servers of the hotspot finder: the hotspot directory (nearby and cluster
 * search, map key, user problem reports), Google Places (nearby search, details, photo) and the
 * speed test server (download of N bytes, upload, ping) with its backend (token, user, device
 * record, settings, measurement upload). Every answer is worked out from the
 * request, over a small generated set of hotspots.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class FinderServices {
    /** Places keys the map-key service hands out start with this; Places refuses any other key. */
    public static final String MAP_KEY_PREFIX = "map-";
    /**
     * Largest download the speed test server sends in one response: enough that a client on the
     * loopback reads until its measuring time is over, as it would from a real test server.
     */
    public static final long MAX_DOWNLOAD = 1L << 36;

    /** Generated directory: 5 x 5 hotspots 0.01 degrees apart around each of three city centres. */
    static final List<JsonObject> HOTSPOTS = new ArrayList<>();
    static final double[][] CENTRES = {{50.7374, 7.0982}, {52.5200, 13.4050}, {48.1351, 11.5820}};
    static final String[] CITIES = {"Bonn", "Berlin", "Muenchen"};
    static final String[] SITE_TYPES = {"Airport", "Hotel", "Restaurant", "Convention", "Misc"};

    static {
        for (int c = 0; c < CENTRES.length; c++) {
            for (int i = 0; i < 25; i++) {
                JsonObject h = new JsonObject();
                String uid = CITIES[c].substring(0, 3).toUpperCase() + "-" + i;
                h.addProperty("UID", uid);
                h.addProperty("SSID", "Telekom_" + CITIES[c] + "_" + i);
                h.addProperty("ProviderName", "Telekom");
                h.addProperty("MACAddress", String.format("02:00:00:00:%02x:%02x", c, i));
                h.addProperty("SiteName", SITE_TYPES[i % SITE_TYPES.length] + " " + CITIES[c] + " " + i);
                h.addProperty("SiteAddress", (i + 1) + " Hauptstrasse, " + CITIES[c]);
                h.addProperty("SiteType", SITE_TYPES[i % SITE_TYPES.length]);
                h.addProperty("MediaAccessType", i % 4 == 3 ? "Ethernet" : "WiFi");
                h.addProperty("CustomerID", "C" + c);
                h.addProperty("PopID", "P" + c + i);
                h.addProperty("MapSearchName", CITIES[c] + " " + i);
                h.addProperty("City", CITIES[c]);
                h.addProperty("State", "DE-" + c);
                h.addProperty("Country", "Germany");
                h.addProperty("Latitude", CENTRES[c][0] + (i / 5 - 2) * 0.01);
                h.addProperty("Longitude", CENTRES[c][1] + (i % 5 - 2) * 0.01);
                h.addProperty("SiteDescription", "Hotspot " + i + " in " + CITIES[c]);
                h.addProperty("zomgid", c * 100 + i);
                h.addProperty("Region", "EU");
                HOTSPOTS.add(h);
            }
        }
    }

    public static void register(StubServer s) {
        s.handle("/hotspots/v4/getnearbyhotspots", FinderServices::nearby);
        s.handle("/hotspots/getwithingeohashcluster", FinderServices::cluster);
        s.handle("/hotspots/getmapkey", ex -> {
            Map<String, String> q = query(ex);
            if (!"google".equals(q.get("maptype")) || empty(q.get("api_key"))) {
                StubServer.send(ex, 403, "application/json", "{\"Error\":\"api_key and maptype=google required\"}");
                return;
            }
            JsonObject key = new JsonObject();
            key.addProperty("MapKey", MAP_KEY_PREFIX + Integer.toHexString(q.get("api_key").hashCode()));
            StubServer.send(ex, 200, "application/json", key.toString());
        });
        s.handle("/hotspots/submituserhotspotreport", FinderServices::report);
        s.handle("/maps/api/place/nearbysearch/json", FinderServices::placesNearby);
        s.handle("/maps/api/place/details/json", FinderServices::placesDetails);
        s.handle("/maps/api/place/photo", FinderServices::placesPhoto);
        s.handle("/speedtest/download", ex -> {
            Map<String, String> q = query(ex);
            long n;
            try {
                n = Long.parseLong(q.getOrDefault("bytes", ""));
            } catch (NumberFormatException e) {
                n = -1;
            }
            if (n < 0 || n > MAX_DOWNLOAD) {
                StubServer.send(ex, 400, "text/plain", "bytes must be 0.." + MAX_DOWNLOAD);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, n == 0 ? -1 : n);
            byte[] chunk = new byte[16 * 1024];
            try (OutputStream out = ex.getResponseBody()) {
                for (long left = n; left > 0; left -= chunk.length) {
                    out.write(chunk, 0, (int) Math.min(chunk.length, left));
                }
            } catch (IOException closedByClient) {
                // the client stops reading once its measuring time is over
            }
        });
        s.handle("/speedtest/upload", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                StubServer.send(ex, 405, "text/plain", "POST required");
                return;
            }
            long n = 0;
            byte[] buf = new byte[16 * 1024];
            try (InputStream in = ex.getRequestBody()) {
                for (int r; (r = in.read(buf)) != -1; ) {
                    n += r;
                }
            }
            StubServer.send(ex, 200, "text/plain", "received " + n);
        });
        s.handle("/speedtest/ping", ex -> StubServer.send(ex, 200, "text/plain",
                "pong " + query(ex).getOrDefault("t", "")));
        for (String base : new String[]{"/speedapi/api/v3/", "/speedapi-sandbox/api/v3/"}) {
            registerSpeedBackend(s, base);
        }
    }

    /** Measurements the speed test backend accepted, in the order they came. */
    public static final List<String> MEASUREMENTS = new CopyOnWriteArrayList<>();

    /**
     * The speed test backend: a token request gets a JWT for its device id (an hour valid);
     * users/device needs a device id; users and measurements need one of its tokens (measurements in
     * the Authorization header, 403 otherwise).
     */
    static void registerSpeedBackend(StubServer s, String base) {
        s.handle(base + "users/requestToken", ex -> {
            String device = field(StubServer.body(ex), "deviceId");
            if (!"POST".equals(ex.getRequestMethod()) || device == null) {
                StubServer.send(ex, 400, "text/plain", "POST of a JSON object with a deviceId required");
                return;
            }
            JsonObject token = new JsonObject();
            token.addProperty("act", speedJwt(device, System.currentTimeMillis() / 1000 + 3600));
            StubServer.send(ex, 200, "application/json", token.toString());
        });
        s.handle(base + "users/device", ex -> {
            boolean ok = "PUT".equals(ex.getRequestMethod()) && field(StubServer.body(ex), "deviceId") != null;
            StubServer.send(ex, ok ? 200 : 400, "application/json", ok ? "{}" : "{\"Error\":\"PUT of a JSON object with a deviceId required\"}");
        });
        s.handle(base + "users", ex -> {
            String sub = speedJwtSubject(StubServer.body(ex).trim());
            if (!"POST".equals(ex.getRequestMethod()) || sub == null) {
                StubServer.send(ex, 401, "application/json", "{\"Error\":\"a token of users/requestToken required\"}");
                return;
            }
            JsonObject user = new JsonObject();
            user.addProperty("user", sub);
            StubServer.send(ex, 200, "application/json", user.toString());
        });
        s.handle(base + "settings/speedtestCfg", ex -> {
            String host = ex.getRequestHeaders().getFirst("Host");
            JsonObject values = new JsonObject();
            values.addProperty("ping_host", host.contains(":") ? host.substring(0, host.indexOf(':')) : host);
            values.addProperty("download_host", "http://" + host + "/speedtest/download?bytes=" + MAX_DOWNLOAD);
            values.addProperty("upload_host", "http://" + host + "/speedtest/upload/");
            JsonObject entry = new JsonObject();
            entry.addProperty("nme", "speedtestCfg");
            entry.add("val", values);
            StubServer.send(ex, 200, "application/json", entry.toString());
        });
        s.handle(base + "measurements", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String body = StubServer.body(ex);
            if (auth == null || speedJwtSubject(auth) == null) {
                StubServer.send(ex, 403, "application/json", "{\"Error\":\"valid token required\"}");
            } else if (!"POST".equals(ex.getRequestMethod()) || !isJsonObject(body)) {
                StubServer.send(ex, 400, "application/json", "{\"Error\":\"POST of a JSON object required\"}");
            } else {
                MEASUREMENTS.add(body);
                StubServer.send(ex, 200, "application/json", "{\"received\":" + MEASUREMENTS.size() + "}");
            }
        });
    }

    static String speedJwt(String subject, long exp) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"sub\":\"" + subject + "\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + AppServices.digest("speedapi", header + "." + payload, 32);
    }

    /** The subject of an unexpired token of ours, else null. */
    static String speedJwtSubject(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3 || !AppServices.digest("speedapi", parts[0] + "." + parts[1], 32).equals(parts[2])) {
            return null;
        }
        JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return payload.get("exp").getAsLong() > System.currentTimeMillis() / 1000 ? payload.get("sub").getAsString() : null;
    }

    /** The string member of a JSON object, else null. */
    static String field(String text, String name) {
        return isJsonObject(text) && JsonParser.parseString(text).getAsJsonObject().get(name) != null
                ? JsonParser.parseString(text).getAsJsonObject().get(name).getAsString() : null;
    }

    static boolean isJsonObject(String text) {
        try {
            return JsonParser.parseString(text).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Hotspots within "miles" of lat/lng, nearest first, at most "limit"; a JSON array. */
    static void nearby(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (empty(q.get("api_key"))) {
            StubServer.send(ex, 403, "application/json", "{\"Error\":\"api_key required\"}");
            return;
        }
        double lat, lng, miles;
        int limit;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lng = Double.parseDouble(q.get("lng"));
            miles = Double.parseDouble(q.get("miles"));
            limit = Integer.parseInt(q.get("limit"));
        } catch (RuntimeException e) {
            StubServer.send(ex, 400, "application/json", "{\"Error\":\"lat, lng, miles and limit must be numbers\"}");
            return;
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject h : HOTSPOTS) {
            double d = miles(lat, lng, h.get("Latitude").getAsDouble(), h.get("Longitude").getAsDouble());
            if (d <= miles && matches(h, "SiteType", q.get("sitetype")) && matches(h, "MediaAccessType", q.get("mediatype"))) {
                JsonObject copy = h.deepCopy();
                copy.addProperty("Distance", d);
                found.add(copy);
            }
        }
        found.sort(Comparator.comparingDouble(h -> h.get("Distance").getAsDouble()));
        JsonArray out = new JsonArray();
        for (int i = 0; i < found.size() && i < limit; i++) {
            out.add(found.get(i));
        }
        StubServer.send(ex, 200, "application/json", out.toString());
    }

    /**
     * Hotspots inside the box: up to 10 go out as {"Hotspots":[...]}, more are grouped into the
     * box's four quarters as {"Clusters":[{"Size":n,"Hotspots":[...]}]}.
     */
    static void cluster(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (empty(q.get("api_key"))) {
            StubServer.send(ex, 403, "application/json", "{\"Error\":\"api_key required\"}");
            return;
        }
        double neLat, neLng, swLat, swLng;
        try {
            neLat = Double.parseDouble(q.get("nelat"));
            neLng = Double.parseDouble(q.get("nelng"));
            swLat = Double.parseDouble(q.get("swlat"));
            swLng = Double.parseDouble(q.get("swlng"));
        } catch (RuntimeException e) {
            StubServer.send(ex, 400, "application/json", "{\"Error\":\"nelat, nelng, swlat and swlng must be numbers\"}");
            return;
        }
        if (neLat < swLat) {
            StubServer.send(ex, 400, "application/json", "{\"Error\":\"nelat must not be below swlat\"}");
            return;
        }
        List<JsonObject> inside = new ArrayList<>();
        for (JsonObject h : HOTSPOTS) {
            double la = h.get("Latitude").getAsDouble(), lo = h.get("Longitude").getAsDouble();
            if (la >= swLat && la <= neLat && lo >= swLng && lo <= neLng) {
                inside.add(h);
            }
        }
        JsonObject out = new JsonObject();
        if (inside.size() <= 10) {
            JsonArray list = new JsonArray();
            inside.forEach(list::add);
            out.add("Hotspots", list);
        } else {
            double midLat = (neLat + swLat) / 2, midLng = (neLng + swLng) / 2;
            Map<Integer, JsonArray> quarters = new LinkedHashMap<>();
            for (JsonObject h : inside) {
                int k = (h.get("Latitude").getAsDouble() >= midLat ? 2 : 0) + (h.get("Longitude").getAsDouble() >= midLng ? 1 : 0);
                quarters.computeIfAbsent(k, x -> new JsonArray()).add(h);
            }
            JsonArray clusters = new JsonArray();
            for (JsonArray members : quarters.values()) {
                JsonObject c = new JsonObject();
                c.addProperty("Size", members.size());
                c.add("Hotspots", members);
                clusters.add(c);
            }
            out.add("Clusters", clusters);
        }
        StubServer.send(ex, 200, "application/json", out.toString());
    }

    /** Form field userhotspotreport (JSON with a UUID) and api_key; answers "Received <UUID>". */
    static void report(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST required");
            return;
        }
        Map<String, String> form = parse(StubServer.body(ex));
        String uuid;
        try {
            uuid = JsonParser.parseString(form.getOrDefault("userhotspotreport", "")).getAsJsonObject().get("UUID").getAsString();
        } catch (RuntimeException e) {
            uuid = null;
        }
        if (empty(form.get("api_key")) || empty(uuid)) {
            StubServer.send(ex, 400, "text/plain", "Rejected: a report needs api_key and a JSON object with UUID");
            return;
        }
        StubServer.send(ex, 200, "text/plain", "Received " + uuid);
    }

    /** Places nearby search: the generated hotspots within "radius" metres of "location". */
    static void placesNearby(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!validKey(ex, q)) {
            return;
        }
        String[] loc = q.getOrDefault("location", "").split(",");
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(loc[0]);
            lng = Double.parseDouble(loc[1]);
            radius = Double.parseDouble(q.get("radius"));
        } catch (RuntimeException e) {
            places(ex, "INVALID_REQUEST", null, null);
            return;
        }
        // as a place search does: each word of the keyword is found in the place's name or address
        String[] words = q.getOrDefault("keyword", "").toLowerCase().trim().split("\\s+");
        JsonArray results = new JsonArray();
        for (JsonObject h : HOTSPOTS) {
            double metres = miles(lat, lng, h.get("Latitude").getAsDouble(), h.get("Longitude").getAsDouble()) * 1609.344;
            String place = (h.get("SiteName").getAsString() + " " + h.get("SiteAddress").getAsString()).toLowerCase();
            boolean all = true;
            for (String w : words) {
                all &= place.contains(w);
            }
            if (metres <= radius && all) {
                JsonObject r = new JsonObject();
                r.addProperty("name", h.get("SiteName").getAsString());
                r.addProperty("reference", "ref-" + h.get("UID").getAsString());
                r.addProperty("vicinity", h.get("SiteAddress").getAsString());
                results.add(r);
            }
        }
        places(ex, results.size() == 0 ? "ZERO_RESULTS" : "OK", "results", results);
    }

    /** Places details for a reference handed out by the nearby search. */
    static void placesDetails(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!validKey(ex, q)) {
            return;
        }
        String reference = q.getOrDefault("reference", "");
        JsonObject h = null;
        for (JsonObject each : HOTSPOTS) {
            if (reference.equals("ref-" + each.get("UID").getAsString())) {
                h = each;
            }
        }
        if (h == null) {
            places(ex, reference.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND", null, null);
            return;
        }
        int n = h.get("zomgid").getAsInt();
        JsonObject result = new JsonObject();
        result.addProperty("name", h.get("SiteName").getAsString());
        result.addProperty("formatted_address", h.get("SiteAddress").getAsString());
        result.addProperty("formatted_phone_number", String.format("+49 228 %06d", n));
        result.addProperty("website", "http://127.0.0.1:" + StubServer.PORT + "/site/" + h.get("UID").getAsString());
        JsonObject hours = new JsonObject();
        hours.addProperty("open_now", n % 2 == 0);
        JsonArray periods = new JsonArray();
        for (int day = 1; day <= 5; day++) {
            JsonObject period = new JsonObject();
            JsonObject open = new JsonObject();
            open.addProperty("day", day);
            open.addProperty("time", String.format("%02d00", 6 + n % 4));
            JsonObject close = new JsonObject();
            close.addProperty("day", day);
            close.addProperty("time", String.format("%02d30", 17 + n % 5));
            period.add("open", open);
            period.add("close", close);
            periods.add(period);
        }
        hours.add("periods", periods);
        result.add("opening_hours", hours);
        JsonArray photos = new JsonArray();
        JsonObject photo = new JsonObject();
        photo.addProperty("photo_reference", "photo-" + h.get("UID").getAsString());
        JsonArray attributions = new JsonArray();
        attributions.add("<a href=\"http://127.0.0.1/\">Stub</a>");
        photo.add("html_attributions", attributions);
        photos.add(photo);
        result.add("photos", photos);
        places(ex, "OK", "result", result);
    }

    /** A PNG of maxwidth x maxheight, coloured from the photo reference. */
    static void placesPhoto(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!validKey(ex, q)) {
            return;
        }
        int w, h;
        try {
            w = Integer.parseInt(q.get("maxwidth"));
            h = Integer.parseInt(q.get("maxheight"));
        } catch (RuntimeException e) {
            w = h = -1;
        }
        String ref = q.get("photoreference");
        if (w < 1 || h < 1 || w > 1600 || h > 1600 || empty(ref)) {
            StubServer.send(ex, 400, "text/plain", "maxwidth and maxheight (1..1600) and photoreference required");
            return;
        }
        StubServer.send(ex, 200, "image/png", png(w, h, ref.hashCode()));
    }

    static boolean validKey(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = q.get("key");
        if (key == null || !key.startsWith(MAP_KEY_PREFIX)) {
            JsonObject out = new JsonObject();
            out.addProperty("status", "REQUEST_DENIED");
            out.addProperty("error_message", "The provided API key is invalid.");
            StubServer.send(ex, 200, "application/json", out.toString());
            return false;
        }
        return true;
    }

    static void places(HttpExchange ex, String status, String field, com.google.gson.JsonElement value) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        if (field != null) {
            out.add(field, value);
        }
        StubServer.send(ex, 200, "application/json", out.toString());
    }

    static boolean matches(JsonObject h, String field, String wanted) {
        return empty(wanted) || h.get(field).getAsString().equalsIgnoreCase(wanted);
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a)) / 1609.344;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static Map<String, String> query(HttpExchange ex) {
        return parse(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A plain RGB PNG filled with one colour. */
    static byte[] png(int w, int h, int seed) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (seed >> 16);
                row[2 + 3 * x] = (byte) (seed >> 8);
                row[3 + 3 * x] = (byte) seed;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        ihdr.write(new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
