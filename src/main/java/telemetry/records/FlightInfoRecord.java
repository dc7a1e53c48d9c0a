/*
 * Bundles a product id with up to two nested records and serialises them into one JSON object,
 * with records made by passing a filled FlightInfoRecordBuilder to build().
 */
package telemetry.records;

import app.device.state.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightInfoRecord extends Record2 {
    public final String productId;

    public final AppRecord flightInfo;
    public final FlightRecord flight1Record;

    public FlightInfoRecord(FlightInfoRecordBuilder b) {
        super(b);
        productId = b.productId;
        flightInfo = b.flightInfo;
        flight1Record = b.flight1Record;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();
        try {
            j.put("pid", productId);
            if (flightInfo != null) {
                // The product id picks the key for flightInfo: "GC.1" writes it under "gc1" and
                // "FLT.2" under "flt2". Any other id drops it, while "pid" is still written.
                if (productId.equals("GC.1")) {
                    j.put("gc1", flightInfo.getJSONObject());
                } else if (productId.equals("FLT.2")) {
                    j.put("flt2", flightInfo.getJSONObject());
                }
            }
            // flight1Record is written under "flt1" whatever the product id.
            if (flight1Record != null) {
                j.put("flt1", flight1Record.getJSONObject());
            }
        } catch (JSONException e) {
            Logger2.error("SMC.FlightInfoRecord", "JSONException:", e.getMessage());
        }
        return j;
    }

    public static class FlightInfoRecordBuilder extends RecordBuilder {
        public String productId;
        public AppRecord flightInfo;
        public FlightRecord flight1Record;

        public FlightInfoRecord build() {
            return new FlightInfoRecord(this);
        }
    }
}
