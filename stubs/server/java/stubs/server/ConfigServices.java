/*
 * Stand-in for the servers of the config and storage code: the dialer-id (client id)
 * service that ApplicationPrefs.requestClientId asks through OMHttpClient, and an echo service for
 * the HTTP layers (OMHttpClient, HttpClient2, OkHttpClientImpl). The app reaches the dialer-id
 * service through the profile's DialerIdURL template (@ACTIVATION_SERVER/config/dialerid, the
 * activation server being http://127.0.0.1:18080/). Every answer is worked out from the request.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigServices {
    public static final String DIALER_ID = "/config/dialerid";
    public static final String ECHO = "/config/echo";

    private ConfigServices() {
    }

    public static void register(StubServer s) {
        s.handle(DIALER_ID, ConfigServices::dialerId);
        s.handle(ECHO, ConfigServices::echo);
    }

    /**
     * GET "?lang=..&targetclass=..&targetplatform=Android&prodname=..&prodversion=..&guid=..&profile=..
     * &customer=..&manufacturer=..&model=..&emailaddress=.." with header X-OM-ACA-Key. The dialer id
     * is "D" and 10 hex digits derived from guid, profile and customer, so one device keeps its id.
     */
    static void dialerId(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-OM-ACA-Key");
        if (key == null || key.isEmpty()) {
            StubServer.send(ex, 401, "text/plain", "X-OM-ACA-Key missing");
            return;
        }
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String guid = q.getOrDefault("guid", "");
        if (guid.isEmpty() || !"Android".equalsIgnoreCase(q.getOrDefault("targetplatform", ""))) {
            StubServer.send(ex, 400, "text/plain", "guid and targetplatform=Android required");
            return;
        }
        StubServer.send(ex, 200, "application/text",
                dialerIdFor(guid, q.getOrDefault("profile", ""), q.getOrDefault("customer", "")));
    }

    static String dialerIdFor(String guid, String profile, String customer) {
        long h = 1125899906842597L;
        for (char c : (guid + "|" + profile + "|" + customer).toCharArray()) {
            h = 31 * h + c;
        }
        return "D" + String.format("%010x", h & 0xffffffffffL);
    }

    /**
     * Answers any method with a text body "<METHOD> <path?query> <request body>"; "?status=N" sets
     * the status, and header X-Echo-Header is returned as response header X-Echo.
     */
    static void echo(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        int status = 200;
        try {
            status = Integer.parseInt(q.getOrDefault("status", "200"));
        } catch (NumberFormatException ignored) {
            // the default status stands
        }
        String echoed = ex.getRequestHeaders().getFirst("X-Echo-Header");
        if (echoed != null) {
            ex.getResponseHeaders().set("X-Echo", echoed);
        }
        String uri = ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        StubServer.send(ex, status, "text/plain", ex.getRequestMethod() + " " + uri + " " + StubServer.body(ex));
    }

    static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }
}
