// Stand-in for the hotspot captive portal and the login servers of the hotspot protocols.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small captive portal. Until a login succeeds every Am-I-On request lands in the walled garden
 * (a redirect to the portal page, which carries the WISPr gateway message); after it the Am-I-On
 * page answers with {@link #ONLINE_TEXT}. Logins are checked against {@link #ACCOUNTS}
 * ({@link #validLogin}).
 *
 * <ul>
 * <li>/portal/amion: Am-I-On, answered by the gateway of the hotspot the phone has joined (StubCG,
 *     StubGC or the plain portal). Walled garden: 302 to that gateway's landing page. Online: 200
 *     ONLINE_TEXT, always on the 802.1X network (ProfileServices.ENTERPRISE_SSID).</li>
 * <li>/portal/landing: HTML page with the WISPr Redirect message (100/0, LoginURL, AbortLoginURL).</li>
 * <li>/portal/gis/login: POST form (UserName, Password): WISPr 120 with 201 (pending) and a
 *     LoginResultsURL; GET with the same query (FLT2 after its captcha): 120 with 50 or 100.</li>
 * <li>/portal/gis/result?id=: WISPr 140, 50 (LogoffURL, RedirectionURL) or 100 (rejected).</li>
 * <li>/portal/gis/logoff?session=: WISPr 130 with 150 for a session a login opened (its LogoffURL
 *     names it), which ends; the portal is walled once none is left. Any other: 255.</li>
 * <li>/portal/flt1/login: JSON {Uid, Pwd} -> {TransactionID}; /portal/flt1/state/ID: the
 *     activation state, "activating" on the first poll, then "active" or "error".</li>
 * <li>/portal/fhis/sniff: FHIS sniff page (login form) or ONLINE_TEXT, which the FHIS hotspots (StubFHIS...)
 *     give for Am-I-On;
 *     /portal/fhis/accept?user=: accepts a known user, answers "Welcome".</li>
 * <li>/portal/oaa/auth: OAA auth request JSON (sessionid, username, password; checked as
 *     {@link #validLogin} says) -> {"status": "accept"|"reject"}; /portal/oaa/stop: session stop
 *     record, accepted for a session the portal accepted. A body that is not such JSON gets 500
 *     with status "error".</li>
 * <li>/portal/captcha?id=: the captcha page of a CG or GC login (a sum to work out); a POST with
 *     the right {@code answer} solves it, a wrong one counts as a failed attempt.</li>
 * <li>/portal/cg/landing, /portal/cg/status?id=: captive gateway with a captcha
 *     before the login: the landing page carries a WISPr PreLogin (200/201) naming the captcha page
 *     and the status URL; the status answers PreLoginStatusReply 201 with 201 (pending, RetryCount
 *     = wrong answers so far) or 50 (solved; the gateway then redirects to the plain WISPr landing).</li>
 * <li>/portal/gc/landing, /portal/gc/login, /portal/gc/result?id=: WISPr login
 *     with a captcha after the form POST: the login answers 120/201 with the captcha page as
 *     RedirectionURL; the result URL answers a CaptchaPollReply 140 with 201 (pending), 100 (a wrong
 *     answer came in) or 50 (solved; its LoginResultsURL then gives the login result).</li>
 * <li>/sqm/iseel: iSEEL key check, an {@code <authenticationRequest>} with the NAI and password:
 *     {@code <iSeelResponse>} with responseCode 50 for a valid login ({@link #validLogin}), else 4; a
 *     NAI sealed to no account's name (ShadowSpapNative) cannot be checked: 403. An SQM list posted
 *     there (the iSEEL diagnostic records) goes to ReportingServices.</li>
 * <li>/portal/reset: walls the portal again (for tests that start from the walled garden).</li>
 * </ul>
 */
public final class PortalServices {

    public static final String ONLINE_TEXT = "PortalOnline";

    /** User name to password. */
    public static final Map<String, String> ACCOUNTS = new HashMap<>();

    /**
     * User name to the auth token ACA issued with its dynamic credentials; the account's password is
     * its ACA secret. Such an account also logs in with its dynamic password (ShadowDynCredNative).
     */
    public static final Map<String, String> ACA_TOKENS = new HashMap<>();

    static {
        ACCOUNTS.put("user@portal", "secret");
        ACCOUNTS.put("guest@portal", "guest");
        ACA_TOKENS.put("user@portal", "aca-token-user");
    }

    private static volatile boolean online;
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<String, Boolean> gisResults = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> flt1Transactions = new ConcurrentHashMap<>();
    private static final Map<String, Integer> flt1Polls = new ConcurrentHashMap<>();
    private static final java.util.Set<String> oaaSessions = ConcurrentHashMap.newKeySet();
    private static final java.util.Set<String> gisSessions = ConcurrentHashMap.newKeySet();
    /** Captcha id to its state: [wrong answers so far, wrong answers reported, solved (0/1)]. */
    private static final Map<String, int[]> captchas = new ConcurrentHashMap<>();
    /** GC captcha id to the credential check of its login. */
    private static final Map<String, Boolean> gcLogins = new ConcurrentHashMap<>();
    private static volatile boolean cgPassed;
    /** Wrong captcha answers after which the CG gateway gives up. */
    public static final int CG_RETRY_LIMIT = 2;

    private PortalServices() {
    }

    public static boolean isOnline() {
        return online;
    }

    /** Whether an OAA session the portal authorized has not been stopped yet. */
    public static boolean oaaSessionOpen(String sessionId) {
        return oaaSessions.contains(sessionId);
    }

    /** The SSID of the hotspot the phone has joined, as the Wi-Fi host reports it. */
    private static String joinedSsid() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSystemService(
                android.net.wifi.WifiManager.class).getConnectionInfo().getSSID().replace("\"", "");
    }

    /** The Am-I-On page: online once logged in, else a redirect to the portal's landing page. */
    private static void amIOn(HttpExchange exchange, String landing) throws IOException {
        if (online) {
            StubServer.send(exchange, 200, "text/html", "<html><body>" + ONLINE_TEXT + "</body></html>");
        } else {
            exchange.getResponseHeaders().set("Location", base(exchange) + landing);
            StubServer.send(exchange, 302, "text/html", "<html><body>Moved</body></html>");
        }
    }

    public static void register(StubServer s) {
        s.handle("/portal/reset", exchange -> {
            online = false;
            gisSessions.clear();
            cgPassed = false;
            StubServer.send(exchange, 200, "text/plain", "walled");
        });
        // the gateway of the hotspot the phone has joined answers
        s.handle("/portal/amion", exchange -> {
            String ssid = joinedSsid();
            if (ssid.startsWith("StubFHIS")) {
                // an FHIS gateway answers with its login page in place of the page asked for
                fhisSniff(exchange);
                return;
            }
            if (ProfileServices.ENTERPRISE_SSID.equals(ssid)) {
                // an 802.1X network has no portal: online once joined
                StubServer.send(exchange, 200, "text/html", "<html><body>" + ONLINE_TEXT + "</body></html>");
                return;
            }
            amIOn(exchange, "StubCG".equals(ssid) && !cgPassed ? "/portal/cg/landing"
                    : "StubGC".equals(ssid) ? "/portal/gc/landing" : "/portal/landing");
        });
        s.handle("/portal/landing", exchange -> StubServer.send(exchange, 200, "text/html",
                "<html><head><title>Hotspot</title></head><body>Please log in\n<!--\n"
                        + wispr("Redirect", "<AccessProcedure>1.0</AccessProcedure>"
                        + "<AccessLocation>stub-location</AccessLocation>"
                        + "<LocationName>Stub Hotspot</LocationName>"
                        + "<LoginURL>" + base(exchange) + "/portal/gis/login</LoginURL>"
                        + "<AbortLoginURL>" + base(exchange) + "/portal/gis/abort</AbortLoginURL>"
                        + "<MessageType>100</MessageType><ResponseCode>0</ResponseCode>")
                        + "\n--></body></html>"));
        s.handle("/portal/gis/login", PortalServices::gisLogin);
        s.handle("/portal/captcha", PortalServices::captchaPage);
        s.handle("/portal/cg/landing", exchange -> {
            String id = newCaptcha();
            StubServer.send(exchange, 200, "text/html", "<html><body>Please solve the captcha\n<!--\n"
                    + wispr("PreLogin", "<MessageType>200</MessageType><ResponseCode>201</ResponseCode>"
                    + "<PreLoginMethod>GET</PreLoginMethod>"
                    + "<PreLoginURL>" + base(exchange) + "/portal/captcha?id=" + id + "</PreLoginURL>"
                    + "<PreLoginResultsURL>" + base(exchange) + "/portal/cg/status?id=" + id + "</PreLoginResultsURL>"
                    + "<RetryLimit>" + CG_RETRY_LIMIT + "</RetryLimit>")
                    + "\n--></body></html>");
        });
        s.handle("/portal/cg/status", exchange -> {
            int[] captcha = captchas.get(String.valueOf(query(exchange).get("id")));
            if (captcha == null) {
                StubServer.send(exchange, 200, "text/html", "<html><body>Unknown captcha</body></html>");
                return;
            }
            if (captcha[2] == 1) {
                cgPassed = true;
            }
            StubServer.send(exchange, 200, "text/html", page(wispr("PreLoginStatusReply",
                    "<MessageType>201</MessageType><ResponseCode>" + (captcha[2] == 1 ? 50 : 201) + "</ResponseCode>"
                            + "<RetryCount>" + captcha[0] + "</RetryCount>")));
        });
        s.handle("/portal/gc/landing", exchange -> StubServer.send(exchange, 200, "text/html",
                "<html><body>Please log in\n<!--\n"
                        + wispr("Redirect", "<AccessProcedure>1.0</AccessProcedure>"
                        + "<AccessLocation>stub-gc</AccessLocation><LocationName>Stub Captcha Hotspot</LocationName>"
                        + "<LoginURL>" + base(exchange) + "/portal/gc/login</LoginURL>"
                        + "<AbortLoginURL>" + base(exchange) + "/portal/gis/abort</AbortLoginURL>"
                        + "<MessageType>100</MessageType><ResponseCode>0</ResponseCode>")
                        + "\n--></body></html>"));
        s.handle("/portal/gc/login", exchange -> {
            Map<String, String> form = parse(StubServer.body(exchange));
            String user = form.get("UserName");
            String password = form.get("Password");
            if (user == null || password == null) {
                missingCredentials(exchange);
                return;
            }
            String id = newCaptcha();
            gcLogins.put(id, validLogin(user, password));
            StubServer.send(exchange, 200, "text/html", page(wispr("AuthenticationReply",
                    "<MessageType>120</MessageType><ResponseCode>201</ResponseCode>"
                            + "<RedirectionURL>" + base(exchange) + "/portal/captcha?id=" + id + "</RedirectionURL>"
                            + "<LoginResultsURL>" + base(exchange) + "/portal/gc/result?id=" + id + "</LoginResultsURL>"
                            + "<Delay>0</Delay>")));
        });
        s.handle("/portal/gc/result", PortalServices::gcResult);
        s.handle("/sqm/iseel", PortalServices::iseelCheck);
        s.handle("/portal/gis/result", exchange -> {
            Boolean accepted = gisResults.remove(String.valueOf(query(exchange).get("id")));
            if (accepted == null) {
                StubServer.send(exchange, 200, "text/html", page(wispr("AuthenticationPollReply",
                        "<MessageType>140</MessageType><ResponseCode>255</ResponseCode>")));
            } else {
                StubServer.send(exchange, 200, "text/html", page(authReply(exchange, 140, accepted)));
            }
        });
        s.handle("/portal/gis/logoff", exchange -> {
            boolean known = gisSessions.remove(String.valueOf(query(exchange).get("session")));
            if (known && gisSessions.isEmpty()) {
                online = false;
            }
            StubServer.send(exchange, 200, "text/html", page(wispr("LogoffReply",
                    "<MessageType>130</MessageType><ResponseCode>" + (known ? 150 : 255) + "</ResponseCode>")));
        });
        s.handle("/portal/flt1/login", PortalServices::flt1Login);
        s.handle("/portal/oaa/auth", PortalServices::oaaAuth);
        s.handle("/portal/oaa/stop", PortalServices::oaaStop);
        s.handle("/portal/flt1/state/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String id = path.substring(path.lastIndexOf('/') + 1);
            Boolean accepted = flt1Transactions.get(id);
            if (accepted == null) {
                StubServer.send(exchange, 404, "application/json",
                        "{\"ErrorCode\":\"4004\",\"ErrorMessage\":\"Unknown transaction\"}");
                return;
            }
            int polls = flt1Polls.merge(id, 1, Integer::sum);
            String state = polls < 2 ? "activating" : (accepted ? "active" : "error");
            if ("active".equals(state)) {
                online = true;
            }
            StubServer.send(exchange, 200, "application/json",
                    "{\"ProductDetail\":\"stub-hotspot\",\"ActivationState\":\"" + state + "\"}");
        });
        s.handle("/portal/fhis/sniff", PortalServices::fhisSniff);
        s.handle("/portal/fhis/accept", exchange -> {
            String user = query(exchange).get("user");
            if (user != null && ACCOUNTS.containsKey(user)) {
                online = true;
                StubServer.send(exchange, 200, "text/html", "<html><body>Welcome " + user + "</body></html>");
            } else {
                StubServer.send(exchange, 403, "text/html", "<html><body>Access denied</body></html>");
            }
        });
    }

    private static void fhisSniff(HttpExchange exchange) throws IOException {
        if (online) {
            StubServer.send(exchange, 200, "text/html", "<html><body>" + ONLINE_TEXT + "</body></html>");
        } else {
            StubServer.send(exchange, 200, "text/html", "<html><body><form id=\"fhis-login\" action=\""
                    + base(exchange) + "/portal/fhis/accept\"><input name=\"user\"/>"
                    + "<input type=\"checkbox\" name=\"terms\"/></form></body></html>");
        }
    }

    private static String newCaptcha() {
        String id = String.valueOf(nextId.getAndIncrement());
        captchas.put(id, new int[3]);
        return id;
    }

    /** The two numbers whose sum answers captcha {@code id}. */
    private static int[] sum(String id) {
        int n = Integer.parseInt(id);
        return new int[]{n * 7 % 10 + 1, n * 3 % 10 + 2};
    }

    private static void captchaPage(HttpExchange exchange) throws IOException {
        String id = query(exchange).get("id");
        int[] captcha = id == null ? null : captchas.get(id);
        if (captcha == null) {
            StubServer.send(exchange, 404, "text/html", "<html><body>Unknown captcha</body></html>");
            return;
        }
        int[] sum = sum(id);
        String note = "";
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            String answer = parse(StubServer.body(exchange)).get("answer");
            if (String.valueOf(sum[0] + sum[1]).equals(answer == null ? null : answer.trim())) {
                captcha[2] = 1;
                StubServer.send(exchange, 200, "text/html", "<html><body>Captcha solved</body></html>");
                return;
            }
            captcha[0]++;
            note = "<p>Wrong answer</p>";
        }
        StubServer.send(exchange, 200, "text/html", "<html><body>" + note + "<form method=\"post\" action=\""
                + base(exchange) + "/portal/captcha?id=" + id + "\"><p>What is " + sum[0] + " + " + sum[1]
                + "?</p><input name=\"answer\"/></form></body></html>");
    }

    private static void gcResult(HttpExchange exchange) throws IOException {
        String id = String.valueOf(query(exchange).get("id"));
        int[] captcha = captchas.get(id);
        Boolean accepted = gcLogins.get(id);
        if (captcha == null || accepted == null) {
            StubServer.send(exchange, 200, "text/html", page(wispr("AuthenticationPollReply",
                    "<MessageType>140</MessageType><ResponseCode>255</ResponseCode>")));
            return;
        }
        String resultsUrl = base(exchange) + "/portal/gc/result?id=" + id;
        int captchaCode = 201;
        if (captcha[2] == 1) {
            // solved: the login result is given where the GIS results are
            String resultId = String.valueOf(nextId.getAndIncrement());
            gisResults.put(resultId, accepted);
            resultsUrl = base(exchange) + "/portal/gis/result?id=" + resultId;
            captchaCode = 50;
        } else if (captcha[1] < captcha[0]) {
            captcha[1]++;
            captchaCode = 100;
        }
        StubServer.send(exchange, 200, "text/html", "<html><body><!--\n"
                + wispr("AuthenticationPollReply", "<MessageType>140</MessageType><ResponseCode>201</ResponseCode>"
                + "<LoginResultsURL>" + resultsUrl + "</LoginResultsURL><Delay>0</Delay>")
                + "\n<CaptchaPollReply><MessageType>140</MessageType><ResponseCode>" + captchaCode
                + "</ResponseCode></CaptchaPollReply>\n--></body></html>");
    }

    private static void iseelCheck(HttpExchange exchange) throws IOException {
        String body = StubServer.body(exchange);
        // the iSEEL diagnostic records go to the same URL as an SQM list
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && body.trim().startsWith("<sqmList>")) {
            ReportingServices.sqmList(exchange, body);
            return;
        }
        Matcher nai = Pattern.compile("<nai><!\\[CDATA\\[(.*?)]]></nai>", Pattern.DOTALL).matcher(body);
        Matcher password = Pattern.compile("<password><!\\[CDATA\\[(.*?)]]></password>", Pattern.DOTALL).matcher(body);
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod()) || !body.contains("<authenticationRequest>")
                || !nai.find() || !password.find()) {
            StubServer.send(exchange, 400, "text/plain", "authenticationRequest with nai and password required");
            return;
        }
        String sealedUser = sealedUser(nai.group(1));
        if (sealedUser != null && !ACCOUNTS.containsKey(sealedUser)) {
            StubServer.send(exchange, 403, "text/plain", "the sealed NAI opens to no account");
            return;
        }
        boolean valid = validLogin(nai.group(1), password.group(1));
        StubServer.send(exchange, 200, "application/xml", "<iSeelResponse><responseCode>" + (valid ? 50 : 4)
                + "</responseCode></iSeelResponse>");
    }

    private static void oaaAuth(HttpExchange exchange) throws IOException {
        String body = StubServer.body(exchange);
        String session = jsonString(body, "sessionid");
        String user = jsonString(body, "username");
        if (session == null || user == null) {
            StubServer.send(exchange, 500, "application/json", "{\"status\":\"error\",\"message\":\"bad request\"}");
            return;
        }
        boolean accepted = validLogin(user, jsonString(body, "password"));
        if (accepted) {
            oaaSessions.add(session);
        }
        StubServer.send(exchange, 200, "application/json", "{\"status\":\"" + (accepted ? "accept" : "reject")
                + "\",\"message\":\"" + (accepted ? "session authorized" : "unknown user") + "\"}");
    }

    /**
     * Whether a login is an account's. The user name may carry a routing prefix ("PREFIX/user@realm",
     * the prefix being the session id). The password is the account's own, or its dynamic password
     * for that session id (ShadowDynCredNative), or, for an iSEEL login, the name ends in the user
     * name sealed with the profile's ISEEL key (ShadowSpapNative) and the password is sealed the same
     * way, or plain as OAA sends it.
     */
    /** The account name sealed in a login name's user part (after any session prefix), or null if it is not sealed. */
    private static String sealedUser(String name) {
        return ShadowSpapNative.open(name.substring(name.lastIndexOf('/') + 1), ProfileServices.iseelKey());
    }

    static boolean validLogin(String name, String password) {
        if (name == null || password == null) {
            return false;
        }
        int slash = name.lastIndexOf('/');
        String user = name.substring(slash + 1);
        String sealedUser = sealedUser(name);
        if (sealedUser != null) {
            String sealedPassword = ShadowSpapNative.open(password, ProfileServices.iseelKey());
            return (sealedPassword != null ? sealedPassword : password).equals(ACCOUNTS.get(sealedUser));
        }
        String token = ACA_TOKENS.get(user);
        return password.equals(ACCOUNTS.get(user)) || token != null
                && ShadowDynCredNative.matches(password, token, ACCOUNTS.get(user), 0, slash < 0 ? "" : name.substring(0, slash));
    }

    private static void oaaStop(HttpExchange exchange) throws IOException {
        String session = jsonString(StubServer.body(exchange), "sessionid");
        if (session == null) {
            StubServer.send(exchange, 500, "application/json", "{\"status\":\"error\",\"message\":\"bad request\"}");
            return;
        }
        boolean known = oaaSessions.remove(session);
        StubServer.send(exchange, 200, "application/json", "{\"status\":\"" + (known ? "accept" : "reject")
                + "\",\"message\":\"" + (known ? "session stopped" : "unknown session") + "\"}");
    }

    /** A login without user name or password: the gateway reports an error. */
    private static void missingCredentials(HttpExchange exchange) throws IOException {
        StubServer.send(exchange, 200, "text/html", page(wispr("AuthenticationReply",
                "<MessageType>120</MessageType><ResponseCode>255</ResponseCode>"
                        + "<ReplyMessage>Missing credentials</ReplyMessage>")));
    }

    private static void gisLogin(HttpExchange exchange) throws IOException {
        boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
        Map<String, String> form = post ? parse(StubServer.body(exchange)) : query(exchange);
        String user = form.get("UserName");
        String password = form.get("Password");
        if (user == null || password == null) {
            missingCredentials(exchange);
            return;
        }
        boolean accepted = validLogin(user, password);
        if (post) {
            String id = String.valueOf(nextId.getAndIncrement());
            gisResults.put(id, accepted);
            StubServer.send(exchange, 200, "text/html", page(wispr("AuthenticationReply",
                    "<MessageType>120</MessageType><ResponseCode>201</ResponseCode>"
                            + "<LoginResultsURL>" + base(exchange) + "/portal/gis/result?id=" + id
                            + "</LoginResultsURL><Delay>0</Delay>")));
        } else {
            StubServer.send(exchange, 200, "text/html", page(authReply(exchange, 120, accepted)));
        }
    }

    private static String authReply(HttpExchange exchange, int messageType, boolean accepted) {
        String root = messageType == 140 ? "AuthenticationPollReply" : "AuthenticationReply";
        if (accepted) {
            online = true;
            String session = String.valueOf(nextId.getAndIncrement());
            gisSessions.add(session);
            return wispr(root, "<MessageType>" + messageType + "</MessageType><ResponseCode>50</ResponseCode>"
                    + "<ReplyMessage>Login succeeded</ReplyMessage>"
                    + "<LogoffURL>" + base(exchange) + "/portal/gis/logoff?session=" + session + "</LogoffURL>"
                    + "<RedirectionURL>" + base(exchange) + "/portal/welcome</RedirectionURL>");
        }
        return wispr(root, "<MessageType>" + messageType + "</MessageType><ResponseCode>100</ResponseCode>"
                + "<ReplyMessage>Invalid credentials</ReplyMessage>");
    }

    private static void flt1Login(HttpExchange exchange) throws IOException {
        String body = StubServer.body(exchange);
        String user = jsonString(body, "Uid");
        String password = jsonString(body, "Pwd");
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod()) || user == null || password == null) {
            StubServer.send(exchange, 400, "application/json",
                    "{\"ErrorCode\":\"4000\",\"ErrorMessage\":\"Uid and Pwd required\"}");
            return;
        }
        String id = "T" + nextId.getAndIncrement();
        flt1Transactions.put(id, validLogin(user, password));
        StubServer.send(exchange, 200, "application/json", "{\"TransactionID\":\"" + id + "\"}");
    }

    private static String wispr(String element, String content) {
        return "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xsi:noNamespaceSchemaLocation=\"http://www.acmewisp.com/WISPAccessGatewayParam.xsd\">"
                + "<" + element + ">" + content + "</" + element + "></WISPAccessGatewayParam>";
    }

    private static String page(String wispr) {
        return "<html><body><!--\n" + wispr + "\n--></body></html>";
    }

    private static String base(HttpExchange exchange) {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String jsonString(String json, String key) {
        if (json == null) {
            return null;
        }
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }
}
