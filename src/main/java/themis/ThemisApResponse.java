/*
 * Collects what one access-point query returned, tagged with how it was obtained (DNS, REST or
 * cache). It holds capabilities, network responses, a label, segment size, mobility, position, a
 * usage policy and QoE metrics. getJsonString serialises most of these, toString gives a short
 * label form, and two lookup helpers pick special network entries by their responseCode and
 * predictedBytes values.
 */
package themis;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.device.state.Logger2;
import app.cellular.policy.UsePolicy;

/**
 * Themis access point response: capabilities, network entries, Kronos state,
 * QoE metrics and location.
 */
public class ThemisApResponse {
    public enum ProbeType {
        DNS,
        REST,
        CACHE
    }

    public final ProbeType probeType;
    public List<String> capabilities;
    public ArrayList<NetworkResponse> networks;
    public String label;
    public int maxSegmentSize;
    public boolean mobile;
    public double latitude;
    public double longitude;
    public UsePolicy kronosState;
    public QoeMetrics qoeMetrics;
    public int profileRestricted;

    public ThemisApResponse(ProbeType probeType) {
        capabilities = new ArrayList<>();
        // A latitude and longitude of -181 lie outside any valid coordinate, and kronosState
        // starts as use, so canUse is true until it is changed.
        maxSegmentSize = -128;
        mobile = false;
        networks = new ArrayList<>();
        latitude = -181;
        longitude = -181;
        kronosState = UsePolicy.use;
        profileRestricted = 0;
        this.probeType=probeType;

    }

    public String getJsonString() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mss", this.maxSegmentSize);
            // Networks are serialised by NetworkResponse.getResponseJsonString; capabilities,
            // label and probeType are not written at all.
            jsonObject.put("as", NetworkResponse.getResponseJsonString(this.networks));
            jsonObject.put("ks", this.kronosState.toString());
            jsonObject.put("pr", this.profileRestricted);

            if (this.qoeMetrics != null) {
                JSONObject qoeJsonObj = QoeMetrics.getResponseJsonObject(this.qoeMetrics);
                // QoE is nested as a JSON string, not as an object. It becomes "" when conversion
                // failed and is left out when qoeMetrics is null.
                jsonObject.put("qoe", (qoeJsonObj != null) ? qoeJsonObj.toString() : "");
            }

            jsonObject.put("mob", mobile);
            jsonObject.put("lat", latitude);
            jsonObject.put("lng", longitude);
        } catch (Exception ex) {
            // Keys put before the exception are kept, so a partial object is returned.
            Logger2.error("OM.ThemisAPResponse", "Exception occurred ", ex);
        }
        return jsonObject.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Iterates over a copy of the list. Label "ap1" with ["DNS","Rest"] gives "ap1(dns,rest)";
        // with no capabilities the last character is '(', nothing is removed, and the result is
        // "ap1()".
        List<String> caps = new ArrayList<>(capabilities);
        sb.append('(');
        for (String cap : caps) {
            sb.append(cap.toLowerCase()).append(',');
        }
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(')');
        sb.insert(0, label);
        return sb.toString();
    }

    public boolean canUse() {

        return (kronosState == UsePolicy.use);
    }

    public ArrayList<NetworkResponse> getThemisNetworksResponse() {
        return networks;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setIsMobile(boolean isMobile) {
        this.mobile = isMobile;
    }

    /**
     * Returns the recovery probe entry, if any.
     */
    public NetworkResponse getRecoveryProbe() {
        if (networks != null) {
            for (int i = 0; i < networks.size(); i++) {
                // Returns the first entry with both responseCode 1 and predictedBytes 1, or null
                // if none matches.
                if ((networks.get(i).responseCode == 1)
                        && (networks.get(i).predictedBytes == 1)) {

                    return networks.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns the authenticated probe entry, if any.
     */
    public NetworkResponse getProbeAuthEntry() {
        int length = networks.size();

        for (int i = 0; i < length; i++) {
            // Unlike getRecoveryProbe, any responseCode is accepted, so the first entry with
            // predictedBytes 1 wins.
            if (networks.get(i).predictedBytes == 1) {
                return networks.get(i);
            }
        }
        return null;
    }

    public void setKronosState(UsePolicy kronosState) {
        this.kronosState = kronosState;
    }

    public void setProfileRestricted(int profileRestricted) {
        this.profileRestricted = profileRestricted;
    }

    /**
     * Returns the profile restriction value attached to this Themis response.
     */
    public int getProfileRestricted() {
        return this.profileRestricted;
    }
}
