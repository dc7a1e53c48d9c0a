/*
 * Stand-in for the measurement and reporting services: the SQM collector (Demeter, client,
 * connection, false-positive, FHIS, ISEEL records posted as <sqmList> XML) and the log service
 * (ticket request, then the log zip uploaded to the ticket's URL). Every answer is worked out from the request.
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
    private static final Pattern SQM_LIST = Pattern.compile("^\\s*<sqmList>(.*)</sqmList>\\s*$", Pattern.DOTALL);
    private static final Pattern ELEMENT = Pattern.compile("<([A-Za-z][\\w]*)[^>]*>(.*?)</\\1>", Pattern.DOTALL);

    /** The record elements each SQM path accepted, in order. */
    private static final Map<String, List<String>> RECEIVED = new HashMap<>();

    public static void register(StubServer s) {
        s.handle("/sqm/", ReportingServices::sqmUpload);
        s.handle("/logs/ticket", ReportingServices::logTicket);
        s.handle("/logs/upload/", ReportingServices::logUpload);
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
     * POST of one {@code <sqmList>} with at least one well-formed record element: 200 with
     * {@code <sqmResult accepted="n"/>}; anything else 400, a GET 405.
     */
    static void sqmUpload(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        Matcher list = SQM_LIST.matcher(StubServer.body(ex));
        if (!list.matches()) {
            StubServer.send(ex, 400, "text/plain", "body is not an <sqmList>");
            return;
        }
        List<String> records = new ArrayList<>();
        Matcher m = ELEMENT.matcher(list.group(1));
        int end = 0;
        while (m.find()) {
            if (list.group(1).substring(end, m.start()).trim().length() > 0) {
                break;
            }
            records.add(m.group());
            end = m.end();
        }
        if (records.isEmpty() || list.group(1).substring(end).trim().length() > 0) {
            StubServer.send(ex, 400, "text/plain", "malformed record in <sqmList>");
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
