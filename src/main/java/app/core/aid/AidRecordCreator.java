/*
 * Builds an advertising-ID record and posts it as JSON to the configured feed URL asynchronously,
 * getting the result back through its own onResponse. The record's string is kept in postedRecord.
 * On success a clear task removes it and any saved copy; on failure a store task saves it in
 * preferences under AD_RECORD_POST_STATUS. Both tasks run on the main thread through a handler
 * bound to the main looper.
 */
package app.core.aid;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.sollevel.aid.AidRecord;

import app.config.ApplicationPrefs;
import app.net.http.HttpResponse2;
import app.net.http.OkHttpClientImpl;
import app.net.http.ResponseListener;
import app.device.state.Logger2;

public class AidRecordCreator implements ResponseListener {

    public Context context;
    public String feedUrl;
    public Handler handler;
    public String postedRecord;

    public AidRecordCreator(Context context, String feedUrl) {
        this.context = context;
        this.feedUrl = feedUrl;
        // Binding to the main looper makes the clear and store tasks run on the main thread,
        // whatever thread delivers the response.
        handler = new Handler(this.context.getMainLooper());
    }

    public final void postRecord(String adRecord) {
        Logger2.info("Contoso.AidRecordCreator", "postAdIDRecord called");

        // Each post builds a new client, and the response comes back through this object's
        // onResponse.
        new OkHttpClientImpl(null, true, null, false, 20, 20, true, true, false, null)
                .postAsync(1, feedUrl, adRecord, "application/json; charset=utf-8", "ContosoClient", null, this);
    }

    @Override
    public void onResponse(HttpResponse2 response) {
        if (response.isSuccess()) {
            // clear once successfully posted to server
            Logger2.info("Contoso.AidRecordCreator", "Successfully posted ad ID record", response.responseBody);
            handler.post(new RecordClearTask(this));
        } else {
            // store the record if posting failed
            Logger2.error("Contoso.AidRecordCreator", "failed to send ad ID record");
            handler.post(new RecordStoreTask(this));
        }
    }

    /**
     * this method submits the adId record to the server
     */
    public void submit(final String adId, final boolean limitedTracking, final String clientId, final JsonObject deviceDetails) {
        Logger2.debug("Contoso.AidRecordCreator", "submit called");
        // Without a feed URL nothing is built or posted.
        if (feedUrl != null) {
            AidRecord record = new AidRecord();
            record.dv = deviceDetails;
            // Timestamp in milliseconds since the epoch, taken at submit time.
            record.t = System.currentTimeMillis();
            record.id = adId;
            record.lat = limitedTracking;
            record.ty = "adid";
            record.ver = "1.0";
            record.cid = clientId;

            // Kept so RecordStoreTask can persist exactly what was sent if the post fails.
            postedRecord = record.toString();

            String rec = postedRecord;
            // Falls back to the record saved after an earlier failure; when neither is available,
            // submission stops here.
            if (rec == null) {
                rec = ApplicationPrefs.getInstance(context).adRecordPostStatus;
                if (rec == null) {
                    Logger2.verbose("Contoso.AidRecordCreator", "record not available to submit");
                    return;
                }
            }
            postRecord(rec);
        } else {
            Logger2.error("Contoso.AidRecordCreator", "feed url not available");
        }
    }
}
