/*
 * Stand-in for the app's own web services: the managed-connectivity service (SDK keys, contract
 * dates, tokens, in-flight account, device validation, feedback, log upload, activation mail) and
 * the VPN account service (IDM). Every answer is worked out from the request.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServices {
    /** Oldest app version (versionCode) the device validation accepts. */
    public static final int MIN_APP_VERSION = 1;
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_\\-]{4,128}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static final String SECRET = "stub-idm-secret";
    /** The last questionnaire received, for tests to look at. */
    public static volatile JsonObject lastFeedback;
    /** The number of log uploads accepted, for tests to look at. */
    public static final java.util.concurrent.atomic.AtomicInteger logsReceived = new java.util.concurrent.atomic.AtomicInteger();

    public static void register(StubServer s) {
        s.handle("/mc/getSDKKeys", ex -> withToken(ex, (token, req) -> {
            JsonObject keys = new JsonObject();
            keys.addProperty("telekomSpeedtest", "st-" + digest("speedtest", token, 16));
            keys.addProperty("ipassLocation", "loc-" + digest("location", token, 16));
            keys.addProperty("ipassSmartconnect", "smc-" + digest("smartconnect", token, 16));
            return keys;
        }));
        s.handle("/mc/validTimes", ex -> withToken(ex, (token, req) -> {
            // a 30-day contract that began a token-dependent number of days ago (0..29)
            int daysAgo = Integer.parseInt(digest("contract", token, 4), 16) % 30;
            LocalDate begin = LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo);
            DateTimeFormatter f = DateTimeFormatter.ofPattern("d.M.yyyy");
            JsonObject times = new JsonObject();
            times.addProperty("validFrom", f.format(begin));
            times.addProperty("validTo", f.format(begin.plusDays(30)));
            return times;
        }));
        s.handle("/mc/getJwToken", ex -> withToken(ex, (token, req) -> {
            JsonObject jwt = new JsonObject();
            jwt.addProperty("token", jwt(token));
            return jwt;
        }));
        s.handle("/mc/getInflightAccount", ex -> withToken(ex, (token, req) -> {
            JsonObject account = new JsonObject();
            account.addProperty("username", "if-" + digest("user", token, 8));
            account.addProperty("password", digest("password", token, 12));
            return account;
        }));
        s.handle("/mc/updateDevice", ex -> withToken(ex, (token, req) -> {
            JsonObject result = new JsonObject();
            int appVersion = req.has("appVersion") ? req.get("appVersion").getAsInt() : 0;
            result.addProperty("valid", appVersion >= MIN_APP_VERSION);
            return result;
        }));
        s.handle("/mc/sendFeedback", ex -> {
            JsonObject req = json(ex);
            if (req == null || !req.has("questions") || !req.get("questions").isJsonArray()) {
                StubServer.send(ex, 400, "text/plain", "questions missing");
                return;
            }
            JsonArray questions = req.getAsJsonArray("questions");
            for (JsonElement q : questions) {
                JsonObject o = q.getAsJsonObject();
                if (!o.has("question") || !o.has("answer")) {
                    StubServer.send(ex, 400, "text/plain", "question without answer");
                    return;
                }
            }
            lastFeedback = req;
            JsonObject echo = new JsonObject();
            echo.add("questions", questions);
            StubServer.send(ex, 200, "application/json", echo.toString());
        });
        s.handle("/mc/sendLog", AppServices::sendLog);
        s.handle("/mc/getValidationEmail", ex -> {
            JsonObject req = json(ex);
            if (req == null || !req.has("email")) {
                StubServer.send(ex, 400, "text/plain", "email missing");
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("success", EMAIL.matcher(req.get("email").getAsString()).matches());
            StubServer.send(ex, 200, "application/json", result.toString());
        });
        s.handle("/idm/IDMWebservice/", ex -> {
            String jwt = ex.getRequestURI().getPath().substring("/idm/IDMWebservice/".length());
            String aca = acaOfJwt(jwt);
            if (aca == null) {
                StubServer.send(ex, 401, "text/plain", "invalid token");
                return;
            }
            int daysAgo = Integer.parseInt(digest("contract", aca, 4), 16) % 30;
            long begin = LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            JsonObject vpn = new JsonObject();
            vpn.addProperty("csaid", "csa-" + digest("csa", aca, 8));
            vpn.addProperty("username", "vpn-" + digest("vpnuser", aca, 8));
            vpn.addProperty("password", digest("vpnpass", aca, 12));
            vpn.addProperty("validfrom", begin);
            vpn.addProperty("validto", begin + 30L * 24 * 3600 * 1000);
            StubServer.send(ex, 200, "application/json", vpn.toString());
        });
    }

    interface TokenAnswer {
        JsonObject answer(String token, JsonObject request);
    }

    /** Reads {"token": ...}; a missing or malformed token gets 401. */
    private static void withToken(HttpExchange ex, TokenAnswer answer) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        JsonObject req = json(ex);
        if (req == null) {
            StubServer.send(ex, 400, "text/plain", "JSON body expected");
            return;
        }
        String token = req.has("token") && !req.get("token").isJsonNull() ? req.get("token").getAsString() : null;
        if (token == null || !TOKEN.matcher(token).matches()) {
            StubServer.send(ex, 401, "text/plain", "invalid token");
            return;
        }
        StubServer.send(ex, 200, "application/json", answer.answer(token, req).toString());
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(StubServer.body(ex));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException bad) {
            return null;
        }
    }

    /** multipart/form-data with a "file" part (with a file name) and a "token" part. */
    private static void sendLog(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (m == null || !type.startsWith("multipart/form-data") || !m.find()) {
            StubServer.send(ex, 400, "text/plain", "multipart expected");
            return;
        }
        String body = new String(readAll(ex), StandardCharsets.ISO_8859_1);
        boolean hasFile = false;
        String token = null;
        for (String part : body.split("--" + Pattern.quote(m.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4).replaceAll("\r\n$", "");
            if (headers.contains("name=\"file\"") && headers.contains("filename="))
                hasFile = true;
            else if (headers.contains("name=\"token\""))
                token = content;
        }
        boolean accepted = hasFile && token != null && TOKEN.matcher(token).matches();
        if (accepted)
            logsReceived.incrementAndGet();
        JsonObject result = new JsonObject();
        result.addProperty("success", accepted);
        StubServer.send(ex, 200, "application/json", result.toString());
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    static String jwt(String acaToken) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"sub\":\"" + acaToken + "\"}").getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + digest(SECRET, header + "." + payload, 32);
    }

    /** The ACA token a JWT of ours was made for, or null when it is not one of ours. */
    static String acaOfJwt(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3 || !digest(SECRET, parts[0] + "." + parts[1], 32).equals(parts[2]))
            return null;
        try {
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            return payload.get("sub").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String digest(String salt, String value, int hexChars) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b));
            return sb.substring(0, hexChars);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
