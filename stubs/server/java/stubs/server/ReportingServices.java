/*
 * Stand-in for the measurement and reporting services: the SQM collector (Demeter, client,
 * connection, false-positive, FHIS, ISEEL records posted as SQM list XML, and the activation
 * confirmation) and the log service (ticket request, then the log zip uploaded to the ticket's
 * URL) and the Themis access point query (REST) and key exchange (HTTP). Every answer is worked out from the request.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReportingServices {
    /** The list roots the SQM uploads use: records, client records and connection records. */
    private static final Pattern SQM_LIST = Pattern.compile("^\\s*<(sqmList|clientList|connectionList)>(.*)</\\1>\\s*$", Pattern.DOTALL);
    private static final Pattern ELEMENT = Pattern.compile("<([A-Za-z][\\w]*)[^>]*>(.*?)</\\1>", Pattern.DOTALL);
    /** The activation confirmation: one record posted on its own, with the profile it confirms. */
    private static final Pattern ACTIVATION = Pattern.compile(
            "^\\s*(<activationConfirmation>.*<profileId>[^<]+</profileId>.*</activationConfirmation>)\\s*$", Pattern.DOTALL);

    /** The record elements each SQM path accepted, in order. */
    private static final Map<String, List<String>> RECEIVED = new HashMap<>();

    public static void register(StubServer s) {
        s.handle("/sqm/", ReportingServices::sqmUpload);
        s.handle("/logs/ticket", ReportingServices::logTicket);
        s.handle("/logs/upload/", ReportingServices::logUpload);
        s.handle("/themis/apquery", ReportingServices::themisApQuery);
        s.handle("/themis/keyexchange", ReportingServices::themisKeyExchange);
    }

    /** What was accepted on the path (a copy). */
    public static synchronized List<String> received(String path) {
        List<String> l = RECEIVED.get(path);
        return l == null ? Collections.emptyList() : new ArrayList<>(l);
    }

    private static synchronized void keep(String path, List<String> records) {
        RECEIVED.computeIfAbsent(path, k -> new ArrayList<>()).addAll(records);
    }

    /**
     * POST of one {@code <sqmList>}, {@code <clientList>} or {@code <connectionList>} with at least
     * one well-formed record element, or of one {@code <activationConfirmation>} naming its profile:
     * 200 with {@code <sqmResult accepted="n"/>}; anything else 400, a GET 405.
     */
    static void sqmUpload(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        String body = StubServer.body(ex);
        Matcher activation = ACTIVATION.matcher(body);
        if (activation.matches()) {
            keep(ex.getRequestURI().getPath(), List.of(activation.group(1)));
            StubServer.send(ex, 200, "text/xml", "<sqmResult accepted=\"1\"/>");
            return;
        }
        sqmList(ex, body);
    }

    /** The SQM list part of {@link #sqmUpload}, for a body already read (the iSEEL URL takes both). */
    static void sqmList(HttpExchange ex, String body) throws IOException {
        Matcher list = SQM_LIST.matcher(body);
        if (!list.matches()) {
            StubServer.send(ex, 400, "text/plain", "body is not an SQM list");
            return;
        }
        List<String> records = new ArrayList<>();
        String inner = list.group(2);
        Matcher m = ELEMENT.matcher(inner);
        int end = 0;
        while (m.find()) {
            if (inner.substring(end, m.start()).trim().length() > 0) {
                break;
            }
            records.add(m.group());
            end = m.end();
        }
        if (records.isEmpty() || inner.substring(end).trim().length() > 0) {
            StubServer.send(ex, 400, "text/plain", "malformed record in the list");
            return;
        }
        keep(ex.getRequestURI().getPath(), records);
        StubServer.send(ex, 200, "text/xml", "<sqmResult accepted=\"" + records.size() + "\"/>");
    }

    /** Largest log zip a ticket allows. */
    public static final long MAX_LOG_SIZE = 5L * 1024 * 1024;
    private static final Map<String, String> TICKETS = new HashMap<>();

    /**
     * POST of the ticket JSON: 201 with a ticket and where to PUT the zip when installId, platform
     * and an issue with flow "connection" or "activation" are given; 400 with the error JSON the
     * client parses otherwise.
     */
    static void logTicket(HttpExchange ex) throws IOException {
        String body = StubServer.body(ex);
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            logError(ex, 400, "INVALID_JSON", "body is not a JSON object");
            return;
        }
        JsonObject issue = req.has("issue") && req.get("issue").isJsonObject() ? req.getAsJsonObject("issue") : null;
        String flow = issue != null && issue.has("flow") && !issue.get("flow").isJsonNull() ? issue.get("flow").getAsString() : "";
        if (!req.has("installId") || !req.has("platform") || !(flow.equalsIgnoreCase("connection") || flow.equalsIgnoreCase("activation"))) {
            logError(ex, 400, "INVALID_INPUT", "installId, platform and issue.flow are required");
            return;
        }
        String ticketId = "T" + digest(body).substring(0, 16);
        synchronized (ReportingServices.class) {
            TICKETS.put(ticketId, flow.toLowerCase());
        }
        JsonObject headers = new JsonObject();
        headers.addProperty("content-type", "application/zip");
        JsonObject config = new JsonObject();
        config.addProperty("method", "PUT");
        config.add("headers", headers);
        JsonObject upload = new JsonObject();
        upload.addProperty("scheme", "http");
        upload.addProperty("url", StubServer.BASE + "/logs/upload/" + ticketId);
        upload.addProperty("maxFileSize", MAX_LOG_SIZE);
        upload.addProperty("expires", System.currentTimeMillis() / 1000 + 3600);
        upload.add("config", config);
        JsonObject res = new JsonObject();
        res.addProperty("ticketId", ticketId);
        res.addProperty("createdAt", java.time.Instant.now().toString());
        res.add("fileUpload", upload);
        StubServer.send(ex, 201, "application/json", res.toString());
    }

    /** PUT or POST of a zip to a ticket's URL: 200; unknown ticket 404; not a zip or too large 400. */
    static void logUpload(HttpExchange ex) throws IOException {
        String ticketId = ex.getRequestURI().getPath().substring("/logs/upload/".length());
        byte[] data = ex.getRequestBody().readAllBytes();
        synchronized (ReportingServices.class) {
            if (!TICKETS.containsKey(ticketId)) {
                StubServer.send(ex, 404, "text/plain", "unknown ticket");
                return;
            }
        }
        if (data.length < 4 || data[0] != 'P' || data[1] != 'K' || data.length > MAX_LOG_SIZE) {
            StubServer.send(ex, 400, "text/plain", "not a zip within the size limit");
            return;
        }
        keep("/logs/upload", Collections.singletonList(ticketId));
        StubServer.send(ex, 200, "text/plain", "stored " + data.length + " bytes");
    }

    /** SSIDs the Themis stand-in knows as operator hotspots (GIS login). */
    public static final String KNOWN_SSID_PREFIX = "Telekom";

    /**
     * POST of the access point query JSON ({@code did}, {@code aps} with hex SSIDs and BSSIDs,
     * optional {@code lat}/{@code lng}): 200 with one answer per queried access point, in order.
     * An SSID starting with {@link #KNOWN_SSID_PREFIX} gets one GIS network entry, any other SSID
     * none. A body that is not such a query: 400. No device id: {@code act} "ignore".
     */
    static void themisApQuery(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        JsonObject req;
        try {
            req = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServer.send(ex, 400, "text/plain", "body is not a JSON object");
            return;
        }
        if (!req.has("aps") || !req.get("aps").isJsonArray()) {
            StubServer.send(ex, 400, "text/plain", "aps is required");
            return;
        }
        String did = req.has("did") && !req.get("did").isJsonNull() ? req.get("did").getAsString() : "";
        JsonObject res = new JsonObject();
        res.addProperty("act", did.isEmpty() ? "ignore" : "accept");
        res.addProperty("ttml", 0);
        if (req.has("lat") && req.has("lng")) {
            res.add("lat", req.get("lat"));
            res.add("lng", req.get("lng"));
        }
        com.google.gson.JsonArray aps = new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement e : req.getAsJsonArray("aps")) {
            JsonObject ap = e.getAsJsonObject();
            String hex = ap.has("s") ? ap.get("s").getAsString() : "";
            String ssid = hexToText(hex);
            if (ssid == null) {
                StubServer.send(ex, 400, "text/plain", "s is not hex text");
                return;
            }
            JsonObject out = new JsonObject();
            out.addProperty("s", hex);
            out.add("b", ap.has("b") ? ap.get("b") : new com.google.gson.JsonArray());
            out.addProperty("pr", 0);
            out.addProperty("mob", false);
            out.add("as", accessSets(ssid));
            aps.add(out);
        }
        res.add("aps", aps);
        res.add("cns", new com.google.gson.JsonArray());
        keep("/themis/apquery", Collections.singletonList(did));
        StubServer.send(ex, 200, "application/json", res.toString());
    }

    /** The directory's access sets for an SSID: one GIS network for a known SSID, else none. */
    static com.google.gson.JsonArray accessSets(String ssid) {
        com.google.gson.JsonArray nets = new com.google.gson.JsonArray();
        if (ssid.startsWith(KNOWN_SSID_PREFIX)) {
            JsonObject net = new JsonObject();
            net.addProperty("t", "GIS");
            net.addProperty("ps", 90);
            net.addProperty("pb", 0);
            net.addProperty("rc", 0);
            net.addProperty("net", ssid);
            nets.add(net);
        }
        return nets;
    }

    /**
     * POST of the client's ECDH public key as JSON ({@code kx}, {@code ky}: Base64 of the 66-byte
     * P-521 coordinates): 200 with the server's key ({@code kx}, {@code ky} the same way), the
     * session id {@code id} (Base64) and {@code ttml} (minutes); the shared key is kept by
     * ThemisDnsServer under the id. A body without a point on the curve: 400.
     */
    static void themisKeyExchange(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        String[] session;
        try {
            JsonObject req = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
            java.util.Base64.Decoder b64 = java.util.Base64.getDecoder();
            session = ThemisDnsServer.exchange(new java.math.BigInteger(1, b64.decode(req.get("kx").getAsString())),
                    new java.math.BigInteger(1, b64.decode(req.get("ky").getAsString())));
        } catch (RuntimeException e) {
            session = null;
        }
        if (session == null) {
            StubServer.send(ex, 400, "text/plain", "kx, ky are not a P-521 point");
            return;
        }
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        JsonObject res = new JsonObject();
        res.addProperty("id", b64.encodeToString(ThemisDnsServer.unhex(session[0])));
        res.addProperty("cid", b64.encodeToString(new byte[5]));
        res.addProperty("kx", b64.encodeToString(ThemisDnsServer.pad66(new java.math.BigInteger(session[1], 16))));
        res.addProperty("ky", b64.encodeToString(ThemisDnsServer.pad66(new java.math.BigInteger(session[2], 16))));
        res.addProperty("ttml", ThemisDnsServer.KEY_TTML);
        keep("/themis/keyexchange", Collections.singletonList(session[0]));
        StubServer.send(ex, 200, "application/json", res.toString());
    }

    /** Two hex digits per character, as the client encodes SSIDs; null when it is not that. */
    private static String hexToText(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            try {
                sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return sb.toString();
    }

    private static void logError(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("errorCode", code);
        err.addProperty("message", message);
        err.addProperty("timestamp", java.time.Instant.now().toString());
        err.addProperty("status", String.valueOf(status));
        StubServer.send(ex, status, "application/json", err.toString());
    }

    private static String digest(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((text + System.nanoTime()).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
