/*
 * Runnable that trims a session JSON string by its oldest entry when it holds more than 50
 * sessions, then saves the result with RecordUtils.saveOaaRecord. A null result from
 * checkRecordSizeAndUpdate, meaning nothing was removed or parsing failed, leaves the saved record
 * untouched.
 */
package app.oaa.session;

import android.content.Context;

import app.demeter.RecordUtils;

/**
 * This class removes the old session from the json object.
 *
 */
public final class SessionCleanupTask implements Runnable {

    public final String sessionJson;
    public final Context context;

    public SessionCleanupTask(String sessionJson, Context context) {
        this.sessionJson = sessionJson;
        this.context = context;
    }

    @Override
    public void run() {
        String sessionJsonNew = SessionJsonStore.getInstance().checkRecordSizeAndUpdate(sessionJson);
        if(sessionJsonNew != null){
            RecordUtils.saveOaaRecord(context,sessionJsonNew);
        }
    }
}
