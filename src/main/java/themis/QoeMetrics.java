/*
 * Carries four quality figures (upload speed, download speed, latency and packet loss) and
 * converts them to and from JSON under the short keys up, ds, l and pl. Both conversions return
 * null for null input or a JSON error rather than throwing.
 */
package themis;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;

/**
 * QoeMetrics --- Quality of Metrics class for quality estimation
 */
public class QoeMetrics {
    public long uploadSpeed;
    public long downloadSpeed;
    public int latency;
    public int packetLoss;

    public static JSONObject getResponseJsonObject(QoeMetrics qoeMetrics) {
        if (qoeMetrics == null) {
            return null;
        }
        try {
            JSONObject responseObject = new JSONObject();

            responseObject.put("up", qoeMetrics.getUploadSpeed());
            responseObject.put("ds", qoeMetrics.getDownloadSpeed());
            responseObject.put("l", qoeMetrics.getLatency());
            responseObject.put("pl", qoeMetrics.getPacketLoss());

            return responseObject;
        } catch (JSONException jex) {
            Logger2.error("OM.QoE", "Exception occurred : ", jex);
        }

        return null;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public int getLatency() {
        return latency;
    }

    public int getPacketLoss() {
        return packetLoss;
    }

    public static QoeMetrics loadJsonObject(JSONObject qoeJsonObj) {

        if (qoeJsonObj == null) {
            return null;
        }

        // An object with no keys gives null, not a QoeMetrics of zeros.
        if ((qoeJsonObj.names() == null) || (qoeJsonObj.names().length() == 0)) {
            Logger2.info("OM.QoE", "QoE json object is empty, returning null.");
            return null;
        }

        QoeMetrics qoeMetrics = new QoeMetrics();

        try {
            // Only keys that are present and not null are read.
            if (!qoeJsonObj.isNull("up")) {
                // isNull is also true for a missing key, so absent fields stay 0:
                // {"up":500,"l":20} gives upload 500 and latency 20, with download and packet loss
                // 0.
                qoeMetrics.uploadSpeed = qoeJsonObj.getLong("up");
            }

            if (!qoeJsonObj.isNull("ds")) {
                qoeMetrics.downloadSpeed = qoeJsonObj.getLong("ds");
            }

            if (!qoeJsonObj.isNull("l")) {
                qoeMetrics.latency = qoeJsonObj.getInt("l");
            }

            if (!qoeJsonObj.isNull("pl")) {
                qoeMetrics.packetLoss = qoeJsonObj.getInt("pl");
            }
        } catch (JSONException jex) {
            Logger2.error("OM.QoE", "Exception occurred : ", jex);
            // A value of the wrong type, such as non-numeric text under "ds", discards the whole
            // object, not just that field.
            qoeMetrics = null;
        }

        return qoeMetrics;
    }

}
