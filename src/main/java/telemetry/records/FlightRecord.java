/*
 * Holds a flight's id, number, airline name, origin and arrival IATA codes, departure text and a
 * synthetic flag, all copied from a FlightRecordBuilder. getJSONObject writes each field through
 * JsonUtils.setValue under a short key. No JSON reader is defined here.
 */
package telemetry.records;

import org.json.JSONObject;
import app.device.state.JsonUtils;

public class FlightRecord extends Record2 {
    public String flightId;
    public String flightNumber;
    public String airlineName;
    public String originIata;
    public String arrivalIata;
    public String departure;
    public boolean synthetic;

    /**
     * The marker argument is not read; only the builder's fields are copied.
     */
    public FlightRecord(FlightRecordBuilder flightRecordBuilder, FlightMarker marker) {
        super(flightRecordBuilder);
        this.flightId = flightRecordBuilder.flightId;
        this.flightNumber = flightRecordBuilder.flightNumber;
        this.airlineName = flightRecordBuilder.airlineName;
        this.originIata = flightRecordBuilder.originIata;
        this.arrivalIata = flightRecordBuilder.arrivalIata;
        this.departure = flightRecordBuilder.departure;
        this.synthetic = flightRecordBuilder.synthetic;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        JsonUtils.setValue(jo, "fid", this.flightId);
        JsonUtils.setValue(jo, "fn", this.flightNumber);
        // The airline name is written under "nn".
        JsonUtils.setValue(jo, "nn", this.airlineName);
        JsonUtils.setValue(jo, "oiata", this.originIata);
        JsonUtils.setValue(jo, "aiata", this.arrivalIata);
        JsonUtils.setValue(jo, "dep", this.departure);
        // The boolean flag goes through the same setValue call as the strings, under "syn".
        JsonUtils.setValue(jo, "syn", this.synthetic);
        return jo;
    }

    public static class FlightRecordBuilder extends Record2.RecordBuilder {
        public String flightId;
        public String flightNumber;
        public String airlineName;
        public String originIata;
        public String arrivalIata;
        public String departure;
        public boolean synthetic;
    }
}
