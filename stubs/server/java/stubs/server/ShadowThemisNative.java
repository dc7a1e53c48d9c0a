/*
 * Stand-in for the Themis native library (libThemis, which JniHelper loads; it is not in the project
 * and no registry serves it): a Robolectric shadow of JniHelper's native methods, so a test that
 * names it in @Config(shadows = ...) and sets JniHelper.libraryLoaded runs the app's DNS key
 * exchange and find-AP queries through dnsjava to ThemisDnsServer. It builds and opens the names and
 * TXT answers that ThemisDnsServer describes: the find-AP query (access points, cellular networks,
 * location, profile and device id as JSON) sealed with the Themis key of the message header.
 */
package stubs.server;

import com.cytaren.themis.dns.JniHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(value = JniHelper.class, isInAndroidSdk = false)
public class ShadowThemisNative {
    /** Longest query name (ThemisDnsHandler.MAX_QUERY_LENGTH) and label. */
    public static final int MAX_NAME = 253;
    private static final int MAX_LABEL = 63;

    @Implementation
    protected int SetThemisLogConfig(String logDir, int logLevel) {
        return JniHelper.THEMIS_API_RET_SUCCESS;
    }

    @Implementation
    protected int CreateThemisMsgAPQuery(JniHelper.ThemisMessageHeader header, int msgPriority, String profile,
                                         String deviceId, int accessPointCount, JniHelper.AccessPoint[] apList,
                                         int cellularCount, JniHelper.CellularNetwork[] cellularList,
                                         JniHelper.LocationInfo location, String zone, JniHelper.PreparedQuery msgBody) {
        if (header == null || header.encryptionKey.length() != 64 || header.iv.length() != 16
                || accessPointCount <= 0 || apList == null || apList.length < accessPointCount) {
            return JniHelper.THEMIS_API_RET_ERROR_INVALID_INPUT;
        }
        JsonObject q = new JsonObject();
        q.addProperty("p", profile);
        q.addProperty("d", deviceId);
        JsonArray aps = new JsonArray();
        for (int i = 0; i < accessPointCount; i++) {
            JsonObject ap = new JsonObject();
            ap.addProperty("s", apList[i].SSID);
            ap.addProperty("o", apList[i].isOpen ? 1 : 0);
            JsonArray b = new JsonArray();
            for (JniHelper.BSSID bssid : apList[i].bssidList) {
                b.add(bssid.value);
            }
            ap.add("b", b);
            aps.add(ap);
        }
        q.add("a", aps);
        if (cellularCount > 0) {
            JsonArray cns = new JsonArray();
            for (int i = 0; i < cellularCount; i++) {
                JniHelper.CellularNetwork c = cellularList[i];
                cns.add(c.mobileCountryCode + "-" + c.mobileNetworkCode + "-" + c.locationAreaCode + "-" + c.cellularId);
            }
            q.add("c", cns);
        }
        if (location != null) {
            JsonArray l = new JsonArray();
            l.add(location.Latitude);
            l.add(location.Longitude);
            q.add("l", l);
        }
        byte[] sealed = ThemisDnsServer.crypt(ThemisDnsServer.unhex(header.encryptionKey), ThemisDnsServer.unhex(header.iv),
                q.toString().getBytes(StandardCharsets.UTF_8));
        String data = labels(ThemisDnsServer.BASE32.toString(sealed));
        String name = "q" + count(data) + "." + header.iv + "." + header.UUID + "." + data + "." + zone;
        if (name.length() > MAX_NAME) {
            return JniHelper.THEMIS_API_RET_TOO_LARGE_INPUT;
        }
        msgBody.query = name;
        return JniHelper.THEMIS_API_RET_SUCCESS;
    }

    @Implementation
    protected int CreateThemisMsgKeyExchange(JniHelper.ThemisMessageHeader header, String clientPublicKey,
                                             String clientKeyX, String clientKeyY, String zone,
                                             JniHelper.PreparedQuery query) {
        if (clientKeyX == null || clientKeyY == null || clientKeyX.length() != 132 || clientKeyY.length() != 132) {
            return JniHelper.THEMIS_API_RET_ERROR_INVALID_INPUT;
        }
        String data = labels(ThemisDnsServer.BASE32.toString(ThemisDnsServer.unhex(clientKeyX + clientKeyY)));
        query.query = "k" + count(data) + "." + data + "." + zone;
        return query.query.length() > MAX_NAME ? JniHelper.THEMIS_API_RET_TOO_LARGE_INPUT : JniHelper.THEMIS_API_RET_SUCCESS;
    }

    @Implementation
    protected void ProcessThemisMsgAPQueryResponse(JniHelper.ThemisMessageHeader header, int apCount, int cellularCount,
                                                   String response, JniHelper.ThemisResponseMsgAction action) {
        String text = untxt(response);
        if (text.startsWith("!")) {
            action.mResponseAction = Integer.parseInt(text.substring(1));
            return;
        }
        try {
            byte[] data = java.util.Base64.getDecoder().decode(text);
            byte[] iv = java.util.Arrays.copyOf(data, 8);
            byte[] sealed = java.util.Arrays.copyOfRange(data, 8, data.length);
            action.mResponseData = new String(ThemisDnsServer.crypt(ThemisDnsServer.unhex(header.encryptionKey), iv, sealed),
                    StandardCharsets.UTF_8);
            action.mResponseAction = JniHelper.ThemisResponseAction.THEMIS_SUCCESS.code;
        } catch (RuntimeException e) {
            action.mResponseAction = JniHelper.ThemisResponseAction.THEMIS_BAD_PACKET.code;
        }
    }

    @Implementation
    protected void ProcessThemisMsgKeyExchangeResponse(JniHelper.ThemisMessageHeader header, String response,
                                                       JniHelper.ThemisResponseMsgAction action) {
        String text = untxt(response);
        if (text.startsWith("!")) {
            action.mResponseAction = Integer.parseInt(text.substring(1));
            return;
        }
        action.mResponseData = text;
        action.mResponseAction = JniHelper.ThemisResponseAction.THEMIS_SUCCESS.code;
    }

    /** Splits text into DNS labels of at most 63 characters. */
    private static String labels(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i += MAX_LABEL) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(text, i, Math.min(text.length(), i + MAX_LABEL));
        }
        return sb.toString();
    }

    private static int count(String labels) {
        return labels.split("\\.").length;
    }

    /** The text of a TXT record as dnsjava prints it ("..." "..." with \" \\ \DDD escapes). */
    private static String untxt(String rdata) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < rdata.length(); i++) {
            char c = rdata.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (quoted && c == '\\' && i + 1 < rdata.length()) {
                char n = rdata.charAt(++i);
                if (Character.isDigit(n) && i + 2 < rdata.length()) {
                    sb.append((char) Integer.parseInt(rdata.substring(i, i + 3)));
                    i += 2;
                } else {
                    sb.append(n);
                }
            } else if (quoted) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
