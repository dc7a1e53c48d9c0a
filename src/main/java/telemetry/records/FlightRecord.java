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
     * Copies builder values as they are; marker is not read.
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
        JSONObject jSONObject = new JSONObject();
        JsonUtils.setValue(jSONObject, "fid", this.flightId);
        JsonUtils.setValue(jSONObject, "fn", this.flightNumber);
        JsonUtils.setValue(jSONObject, "nn", this.airlineName);
        JsonUtils.setValue(jSONObject, "oiata", this.originIata);
        JsonUtils.setValue(jSONObject, "aiata", this.arrivalIata);
        JsonUtils.setValue(jSONObject, "dep", this.departure);
        JsonUtils.setValue(jSONObject, "syn", this.synthetic);
        return jSONObject;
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
