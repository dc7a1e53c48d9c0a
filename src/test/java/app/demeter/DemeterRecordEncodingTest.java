package app.demeter;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.telephony.CellInfo;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import telemetry.records.AuthRecord;
import telemetry.records.CellUsageRecord;
import telemetry.records.MobileRecord;
import telemetry.records.SessionRecord;

/** The auth record built from a connection's diagnostics, and how records are encoded. */
// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class DemeterRecordEncodingTest {

    private static String gunzip(String encoded) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private static Accumulator node(String name, String... pairs) {
        Accumulator a = new Accumulator(name);
        for (int i = 0; i < pairs.length; i += 2) {
            a.addChild(new LeafAccumulator(pairs[i], pairs[i + 1]));
        }
        return a;
    }

    private static AuthRecord authRecord(Accumulator root) {
        RecordContextBuilder.RecordContext ctx = new RecordContextBuilder.RecordContext();
        return RecordContextBuilder.buildAuthRecord(ctx.new AuthState(), root);
    }

    @Test
    public void authRecordCarriesEveryAttemptAndEncodesAsGzippedJson() throws Exception {
        Accumulator root = node("root", "connectionStatus", "0", "connectionStatusCode", "17",
                "loginStartTimeMillis", "1000");
        Accumulator auth = new Accumulator("Authentication");
        auth.addChild(node("attempt", "loginStartTimeMillis", "1100", "authMethod", "GIS",
                "connectionStatus", "0", "connectionStatusCode", "17", "sessionId", "s1",
                "ConnectionEndTimeMillis", "1500", "GISRedirectCount", "3"));
        Accumulator second = node("attempt", "loginStartTimeMillis", "1600", "authMethod", "FH.2",
                "connectionStatus", "1", "connectionStatusCode", "17", "ConnectionStatusCodeOverride", "42",
                "sessionId", "s2", "dsLoginSequence", "ds-7");
        Accumulator fhis2 = new Accumulator("fhis2LoginInfo");
        fhis2.addChild(node("fhis2Attempt", "blob", "[{\"a\":1}]", "blobID", "12", "errorCode", "5"));
        fhis2.addChild(new LeafAccumulator("forms", "<form/>"));
        second.addChild(fhis2);
        auth.addChild(second);
        root.addChild(auth);

        String encoded = authRecord(root).toEncoded("auth");
        JSONObject rec = new JSONObject(gunzip(encoded)).getJSONObject("auth");

        assertEquals(1000, rec.getLong("st"));
        // The record ends where the last attempt with an end time ended, and takes its result.
        assertEquals(1500, rec.getLong("et"));
        assertEquals(1, rec.getInt("r"));
        JSONArray atms = rec.getJSONArray("atms");
        assertEquals(2, atms.length());
        JSONObject first = atms.getJSONObject(0);
        assertEquals("GI", first.getString("a"));
        assertEquals("s1", first.getString("usid"));
        assertEquals(17, first.getInt("sc"));
        assertEquals(3, first.getInt("nr"));
        assertEquals(1100, first.getLong("st"));
        assertFalse(first.has("curr"));
        JSONObject last = atms.getJSONObject(1);
        assertEquals("FH.2", last.getString("a"));
        // An override status code wins over the reported one; no redirect count means one try.
        assertEquals(42, last.getInt("sc"));
        assertEquals(1, last.getInt("nr"));
        assertEquals("ds-7", last.getString("dsid"));
        assertEquals("<form/>", gunzip(last.getJSONArray("frm").getString(0)));
        JSONObject curation = last.getJSONArray("curr").getJSONObject(0);
        assertEquals(12.0, curation.getDouble("blbId"), 0.0);
        assertEquals(5, curation.getInt("sc"));
        assertEquals("js", curation.getJSONArray("blb").getJSONObject(0).getString("actionType"));
    }

    @Test
    public void aCurationAttemptWithoutABlobIdKeepsTheAuthRecord() throws Exception {
        Accumulator root = node("root", "connectionStatus", "0", "loginStartTimeMillis", "1000");
        Accumulator auth = new Accumulator("Authentication");
        Accumulator attempt = node("attempt", "loginStartTimeMillis", "1100", "authMethod", "FH.2",
                "connectionStatus", "1", "connectionStatusCode", "17", "sessionId", "s1");
        Accumulator fhis2 = new Accumulator("fhis2LoginInfo");
        fhis2.addChild(node("fhis2Attempt", "blob", "[{\"a\":1}]", "errorCode", "5"));
        attempt.addChild(fhis2);
        auth.addChild(attempt);
        root.addChild(auth);

        JSONObject rec = new JSONObject(gunzip(authRecord(root).toEncoded("auth"))).getJSONObject("auth");
        JSONObject curation = rec.getJSONArray("atms").getJSONObject(0).getJSONArray("curr").getJSONObject(0);
        assertEquals(5, curation.getInt("sc"));
    }

    @Test
    public void emptyRecordsEncodeToNothing() {
        // Cell usage without traffic is left out of the queue entirely.
        CellUsageRecord.CellUsageRecordBuilder idle = RecordUtils.createRecord(32);
        assertEquals("", new CellUsageRecord(idle).toEncoded("cu"));
        assertEquals("", authRecord(null).toEncoded(null));
        // Without diagnostics the record still carries an (empty) attempt list.
        assertTrue(authRecord(null).getJSONObject().has("atms"));
    }

    @Test
    public void aSavedSessionWithANonObjectScanEntryKeepsItsOtherScans() throws Exception {
        JSONObject saved = new JSONObject("{\"st\":1000,\"et\":2000,\"scans\":[{\"t\":1500},0],\"dv\":{}}");
        SessionRecord session = SessionRecord.fromJson(saved, null, null);
        assertEquals(1, session.scans.size());
        assertEquals(1500, session.scans.get(0).timestamp);
    }

    @Test
    public void aRegisteredLteCellWithTheSignalStrengthGivesAMobileRecord() throws Exception {
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true).build();
        MobileRecord mobile = new MobileRecordHelper(RuntimeEnvironment.getApplication())
                .parseCellInfos(Collections.singletonList(lte), SignalStrengthBuilder.newBuilder().build());
        assertNotNull(mobile);
        assertEquals(1, mobile.getJSONObject().getJSONArray("lte").length());
    }
}
