/*
 * Fetches the advertising ID on the upload thread and passes it, with the stored client ID and the
 * device record, to the manager's creator for submission. The shared advertising-ID client is
 * created on the first run and reused after that.
 */
package app.core.aid;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fendatro.api.ads.IpassAdvertisingIdClient;

import org.json.JSONObject;

import app.config.ApplicationPrefs;
import app.demeter.DemeterManager;

public class RecordUploadTask implements Runnable {

    public final AidRecordManager manager;

    public RecordUploadTask(AidRecordManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (IpassAdvertisingIdClient.sIpassAdvertisingIdClient == null) {
            // The instanceof test also rejects null, which leaves sContext unchanged when the
            // manager has no context yet.
            if (AidRecordManager.context instanceof Context) {
                IpassAdvertisingIdClient.sContext = AidRecordManager.context;
            }
            IpassAdvertisingIdClient.sIpassAdvertisingIdClient = new IpassAdvertisingIdClient(IpassAdvertisingIdClient.sContext);
        }

        if (IpassAdvertisingIdClient.sIpassAdvertisingIdClient != null) {
            // The argument is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
            IpassAdvertisingIdClient.Info adInfo = IpassAdvertisingIdClient.sIpassAdvertisingIdClient.getAdvertisingIdInfo(7 * 24 * 60 * 60 * 1000L);

            // With no ID info, no record is submitted.
            if (adInfo != null) {
                String clientId = ApplicationPrefs.getInstance(AidRecordManager.context).getClientID();
                JSONObject jsonRecord = DemeterManager.getInstance(AidRecordManager.context).getDeviceRecord().getJSONObject();
                String recordString = jsonRecord.toString();
                JsonParser parser = new JsonParser();
                // Serialises the org.json device record and reparses it with Gson, because the
                // record's dv field takes a Gson JsonObject.
                JsonObject dv = (JsonObject) parser.parse(recordString);

                AidRecordManager.getCreator(manager).submit(adInfo.getId(), adInfo.isLimitAdTrackingEnabled(), clientId,dv);
            }
        }
    }
}
