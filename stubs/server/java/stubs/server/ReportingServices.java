/*
 * Stand-in for the measurement and reporting services: the SQM collector (Demeter, client,
 * connection, false-positive, FHIS, ISEEL records posted as <sqmList> XML) (more services follow as
 * their clients compile). Every answer is worked out from the request.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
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
}
