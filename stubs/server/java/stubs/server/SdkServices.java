/*
 * Stand-in for the servers of the SDK facade: SDK key activation and voucher activation
 * (both refuse every key, with the status the client maps to SDK_KEY_NULL / SDK_KEY_INVALID),
 * profile provisioning (PIN session, the profile job and its zip, built by ProfileServices for the
 * profile asked; profile finder), user authorization,
 * ACA registration and credential checks, Devicescape registration (licence refused) and the
 * advertising-id feed. The app reaches these through the profile's URL templates, whose
 * activation/AID server is http://127.0.0.1:18080/. Every answer is worked out from the request.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkServices {
    public static final String SDK_ACTIVATION = "/sdk/activate";
    public static final String SDK_VOUCHER = "/sdk/voucher";
    public static final String PROFILE_UPDATE = "/profile/update";
    public static final String PROFILE_FINDER = "/profile/finder";
    public static final String PROFILE_RESOURCE = "/profile/resource/";
    public static final String USER_AUTHORIZATION = "/user/authorization";
    public static final String ACA_REGISTRATION_CHECK = "/aca/registrationcheck";
    public static final String ACA_CREDENTIALS_CHECK = "/aca/credentialscheck";
    public static final String DS_REGISTRATION = "/ds/registration";
    public static final String AID_FEED = "/aid/feed";

    private static final String JSON = "application/json";
    private static final String XML = "text/xml";

    private SdkServices() {
    }

    public static void register(StubServer s) {
        s.handle(SDK_ACTIVATION, SdkServices::sdkActivation);
        s.handle(SDK_VOUCHER, SdkServices::voucherActivation);
        s.handle(PROFILE_UPDATE, SdkServices::profileUpdate);
        s.handle(PROFILE_FINDER, SdkServices::profileFinder);
        s.handle(PROFILE_RESOURCE, SdkServices::profileResource);
        s.handle(USER_AUTHORIZATION, SdkServices::userAuthorization);
        s.handle(ACA_REGISTRATION_CHECK, SdkServices::acaRegistrationCheck);
        s.handle(ACA_CREDENTIALS_CHECK, SdkServices::acaCredentialsCheck);
        s.handle(DS_REGISTRATION, SdkServices::dsRegistration);
        s.handle(AID_FEED, SdkServices::aidFeed);
    }

    /** The status the activation server gives a key: it knows no valid key, so every key is refused. */
    static String keyStatus(String key) {
        return key == null || key.trim().isEmpty() ? "SDK_KEY_NULL" : "SDK_KEY_INVALID";
    }

    /** POST JSON {credentialsInfo, deviceInfo, productInfo, sdkInfo{key, appId, activationType}, dsRequest}. */
    static void sdkActivation(HttpExchange ex) throws IOException {
        JsonObject req = postedJson(ex);
        if (req == null) {
            sendStatus(ex, 400, "SDK_VALIDATION_EXCEPTION", "request body is not a JSON object");
            return;
        }
        JsonObject sdkInfo = req.has("sdkInfo") && req.get("sdkInfo").isJsonObject() ? req.getAsJsonObject("sdkInfo") : null;
        if (sdkInfo == null || text(sdkInfo, "appId").isEmpty()) {
            sendStatus(ex, 400, "APP_ID_NULL", "sdkInfo.appId is missing");
            return;
        }
        String status = keyStatus(text(sdkInfo, "key"));
        sendStatus(ex, 403, status, "SDK key refused for " + text(sdkInfo, "appId"));
    }

    /** POST JSON {appId, customer, emailaddress, firstName, lastName, targetplatform, voucher, key}. */
    static void voucherActivation(HttpExchange ex) throws IOException {
        JsonObject req = postedJson(ex);
        if (req == null) {
            sendStatus(ex, 400, "VOUCHER_VALIDATE_API_RESPONSE_NULL", "request body is not a JSON object");
            return;
        }
        if (text(req, "appId").isEmpty()) {
            sendStatus(ex, 400, "APP_ID_NULL", "appId is missing");
            return;
        }
        // The key is validated before the voucher, so a voucher is never redeemed.
        sendStatus(ex, 403, keyStatus(text(req, "key")), "SDK key refused; voucher " + text(req, "voucher") + " not redeemed");
    }

    /** Open PIN sessions (cookie value to profile id) and the clients provisioned with a profile. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> CLIENTS = new ConcurrentHashMap<>();

    /** "2000.V1" gives "2000"; the version the client holds follows ".V". */
    static String profileOf(String profileIdWithVersion) {
        int v = profileIdWithVersion.lastIndexOf(".V");
        return v < 0 ? profileIdWithVersion : profileIdWithVersion.substring(0, v);
    }

    /**
     * POST "profileid=<id>.V0&pin=<pin>" checks the PIN of a known profile (401 for a wrong PIN, 404
     * for an unknown profile) and opens a session (cookie). GET "?id=<clientId>&profileid=<id>.V<n>..."
     * returns the update job: in a session for its profile, or for a client that holds a version of
     * a known profile (.V1 or later: the daily update); its resource is the profile, unless the client
     * holds the server's version already. Anything else (.V0 without a session) is 403: a PIN is needed.
     */
    static void profileUpdate(HttpExchange ex) throws IOException {
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Map<String, String> form = params(StubServer.body(ex));
            String profileId = profileOf(form.getOrDefault("profileid", ""));
            String pin = ProfileServices.PINS.get(profileId);
            if (pin == null) {
                StubServer.send(ex, 404, "text/plain", "unknown profile " + profileId);
                return;
            }
            if (!pin.equals(form.getOrDefault("pin", ""))) {
                StubServer.send(ex, 401, "text/plain", "invalid pin for profile " + profileId);
                return;
            }
            String session = java.util.UUID.randomUUID().toString();
            SESSIONS.put(session, profileId);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            StubServer.send(ex, 200, "text/plain", "authorized " + profileId);
            return;
        }
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String client = q.getOrDefault("id", "");
        String asked = q.getOrDefault("profileid", "");
        String profileId = profileOf(asked);
        if (client.isEmpty() || profileId.isEmpty()) {
            StubServer.send(ex, 400, "text/plain", "id and profileid required");
            return;
        }
        String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        java.util.regex.Matcher session = java.util.regex.Pattern.compile("JSESSIONID=([\\w-]+)").matcher(cookies);
        boolean update = asked.matches(".*\\.V[1-9]\\d*") && ProfileServices.PINS.containsKey(profileId);
        if (session.find() && profileId.equals(SESSIONS.remove(session.group(1))) || update) {
            CLIENTS.put(client, profileId);
        } else {
            StubServer.send(ex, 403, "text/plain", "a PIN is required for profile " + profileId);
            return;
        }
        boolean current = asked.equals(profileId + ".V" + ProfileServices.VERSION);
        StubServer.send(ex, 200, XML, updateResponse(profileId, !current));
    }

    /** GET "?targetplatform=Android&targetclass=..&profileid=..&acceptszip=true&cv=..": every profile here needs a PIN. */
    static void profileFinder(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String profileId = q.getOrDefault("profileid", "");
        if (profileId.isEmpty() || !"Android".equalsIgnoreCase(q.getOrDefault("targetplatform", ""))) {
            StubServer.send(ex, 400, "text/plain", "profileid and targetplatform=Android required");
            return;
        }
        boolean known = ProfileServices.PINS.containsKey(profileId);
        StubServer.send(ex, known ? 403 : 404, "text/plain", (known ? "a PIN is required for profile " : "unknown profile ") + profileId);
    }

    /**
     * The update job of a profile: with the profile zip and its FHIS databases as its resources, or none when the
     * client's profile is current.
     */
    static String updateResponse(String profileId, boolean withProfile) {
        String url = StubServer.BASE + PROFILE_RESOURCE + escape(profileId) + ".V" + ProfileServices.VERSION + "/";
        String resource = "";
        if (withProfile) {
            resource = "<Resource Name=\"Profile\" Compressed=\"true\"><URL>" + url + "Profile.zip</URL></Resource>";
            for (String db : ProfileServices.FHIS_DATABASES) {
                resource += "<Resource Name=\"FHIS\" Compressed=\"true\"><URL>" + url + db + ".zip</URL></Resource>";
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UpdateResponse><Job Id=\""
                + Integer.toHexString((profileId + ProfileServices.VERSION).hashCode()) + "\" ProfileId=\"" + escape(profileId)
                + "\">" + resource + "</Job></UpdateResponse>";
    }

    /**
     * GET "/profile/resource/<id>.V<n>/Profile.zip" (or "fhis.sqlite.zip", "fhis21.sqlite.zip"): the profile zip (or
     * an FHIS database) of a profile some client was provisioned with.
     */
    static void profileResource(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(PROFILE_RESOURCE.length()).split("/");
        String profileId = profileOf(parts[0]);
        String db = parts.length == 2 ? parts[1].replaceFirst("\\.zip$", "") : "";
        boolean fhis = java.util.Arrays.asList(ProfileServices.FHIS_DATABASES).contains(db);
        if (parts.length != 2 || !("Profile.zip".equals(parts[1]) || fhis) || !CLIENTS.containsValue(profileId)) {
            StubServer.send(ex, 404, "text/plain", "no such resource");
            return;
        }
        StubServer.send(ex, 200, "application/zip", fhis ? ProfileServices.fhisDatabase(db) : ProfileServices.zip(profileId));
    }

    /** GET "?profileid=..&username=..&targetplatform=Android&targetclass=..". */
    static void userAuthorization(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String profileId = q.getOrDefault("profileid", "");
        String user = q.getOrDefault("username", "");
        String result;
        String reason;
        if (profileId.isEmpty() || user.isEmpty()) {
            result = "Rejected";
            reason = "profileid and username required";
        } else if (!user.contains("@") || user.endsWith("@")) {
            result = "Rejected";
            reason = "username has no domain";
        } else {
            result = "Authorized";
            reason = "";
        }
        StubServer.send(ex, 200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><authorizationResponse><result>"
                + result + "</result><action></action><reason>" + escape(reason) + "</reason><profile><profileId>"
                + escape(profileId) + "</profileId><pin></pin></profile></authorizationResponse>");
    }

    /** GET "?guid=<device id>&username=<user>@<domain>": the device's registration status as plain text. */
    static void acaRegistrationCheck(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String guid = q.getOrDefault("guid", "");
        String user = q.getOrDefault("username", "");
        if (guid.isEmpty()) {
            StubServer.send(ex, 400, "text/plain", "guid required");
            return;
        }
        String local = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
        String status = local.isEmpty() || "null".equals(local) ? "DEVICE_NOT_FOUND" : "REGISTERED";
        StubServer.send(ex, 200, "text/plain", status);
    }

    /**
     * POST JSON {username, password, targetclass, targetplatform, prodname, prodversion}: the user
     * name carries a routing prefix ending in the challenge ("0X<client id>999/user@domain"), the
     * password is the account's dynamic password for it (ShadowDynCredNative's derivation).
     */
    static void acaCredentialsCheck(HttpExchange ex) throws IOException {
        JsonObject req = postedJson(ex);
        if (req == null) {
            StubServer.send(ex, 400, JSON, "{\"status\":\"INVALID_REQUEST\"}");
            return;
        }
        String name = text(req, "username");
        int slash = name.lastIndexOf('/');
        String user = name.substring(slash + 1);
        String token = PortalServices.ACA_TOKENS.get(user);
        boolean valid = slash >= 3 && token != null && ShadowDynCredNative.matches(text(req, "password"), token,
                PortalServices.ACCOUNTS.get(user), 0, name.substring(slash - 3, slash));
        String status = valid ? "AUTHENTICATED" : "REJECTED";
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        StubServer.send(ex, 200, JSON, out.toString());
    }

    /** POST JSON {dsRegType, dsRegUuid, dsRegKey|dsRegEncKey, ..., dsRegEmail, dsRegPassword}: the licence is refused. */
    static void dsRegistration(HttpExchange ex) throws IOException {
        JsonObject req = postedJson(ex);
        String code;
        String msg;
        if (req == null || text(req, "dsRegUuid").isEmpty() || text(req, "dsRegSig").isEmpty()) {
            code = "2";
            msg = "registration data missing";
        } else {
            code = "3";
            msg = "Devicescape licence not valid";
        }
        StubServer.send(ex, 200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dsRegisterResponse><status>FAIL</status><errCode>"
                + code + "</errCode><errMsg>" + escape(msg) + "</errMsg></dsRegisterResponse>");
    }

    /** POST JSON AidRecord {dv, t, id, lat, ty, ver, cid}. */
    static void aidFeed(HttpExchange ex) throws IOException {
        JsonObject req = postedJson(ex);
        if (req == null || text(req, "id").isEmpty() || text(req, "cid").isEmpty() || !"adid".equals(text(req, "ty"))) {
            StubServer.send(ex, 400, JSON, "{\"accepted\":false}");
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("accepted", true);
        out.addProperty("id", text(req, "id"));
        StubServer.send(ex, 200, JSON, out.toString());
    }

    static void sendStatus(HttpExchange ex, int code, String status, String message) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("message", message);
        StubServer.send(ex, code, JSON, out.toString());
    }

    static JsonObject postedJson(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            return null;
        }
        try {
            return JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String text(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : "";
    }

    static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
