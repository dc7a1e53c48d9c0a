/*
 * Carries one location fix (coordinates, accuracy, altitude, bearing, speed, provider, age) and
 * converts it to and from JSON with short keys. fromJson fills a builder from
 * RecordUtils.createRecord(1) and passes it to the public constructor, which copies each field;
 * getJSONObject writes the same keys back.
 */
package telemetry.records;

import app.device.state.Logger2;
import app.demeter.RecordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoRecord extends Record2 {
    public double latitude;
    public double longitude;
    public float accuracy;
    public double altitude;
    public float bearing;
    public float speed;
    public String provider;
    public long age;

    public GeoRecord(GeoRecordBuilder builder) {
        super(builder);
        latitude = builder.latitude;
        longitude = builder.longitude;
        accuracy = builder.accuracy;
        provider = builder.provider;
        age = builder.age;
        altitude = builder.altitude;
        bearing = builder.bearing;
        speed = builder.speed;
    }

    public static GeoRecord fromJson(JSONObject j) {
        if (j != null) {
            // Returns null for null input. optDouble yields NaN for an absent key and optLong
            // yields 0. The float fields are narrowed from double, so a value such as 0.1 comes
            // back as the nearest float.
            GeoRecordBuilder b = (GeoRecordBuilder) RecordUtils.createRecord(1);
            b.addLatitude(j.optDouble("lt"));
            b.addLongitude(j.optDouble("lg"));
            b.provider = j.optString("s");
            b.accuracy = (float) j.optDouble("a");
            b.age = j.optLong("ag");
            b.altitude = j.optDouble("alt");
            b.bearing = (float) j.optDouble("br");
            b.speed = (float) j.optDouble("sp");
            b.timestamp = j.optLong("t");
            return new GeoRecord(b);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();
        // org.json rejects NaN in put with a JSONException, so a fix read without "lt" keeps only
        // "t" in the output: the exception is logged and the later keys are skipped.
        try {
            j.put("t", timestamp);
            j.put("lt", latitude);
            j.put("lg", longitude);
            j.put("a", accuracy);
            j.put("s", provider);
            j.put("ag", age);
            j.put("alt", altitude);
            j.put("br", bearing);
            j.put("sp", speed);
        } catch (JSONException e) {
            Logger2.error("OM.GeoRecord", "JSONException:", e.getMessage());
        }
        return j;
    }

    public static class GeoRecordBuilder extends RecordBuilder {
        public double latitude;
        public double longitude;
        public float accuracy;
        public String provider;
        public long age;
        public double altitude;
        public float bearing;
        public float speed;

        /**
         * Takes a boxed Double and unboxes it, so a null argument throws NullPointerException.
         */
        public GeoRecordBuilder addLatitude(Double lat) {
            latitude = lat;
            return this;
        }

        public GeoRecordBuilder addLongitude(Double lon) {
            longitude = lon;
            return this;
        }
    }
}
