/*
 * Runs on the main thread after a failed post and saves the creator's postedRecord both in the
 * preference object and under AD_RECORD_POST_STATUS, the key that RecordClearTask removes.
 */
package app.core.aid;

import app.util.AppHelpers;
import app.config.ApplicationPrefs;

public class RecordStoreTask implements Runnable {

    public final AidRecordCreator creator;

    public RecordStoreTask(AidRecordCreator creator) {
        this.creator = creator;
    }

    @Override
    public void run() {
        ApplicationPrefs pref = ApplicationPrefs.getInstance(creator.context);
        pref.adRecordPostStatus = creator.postedRecord;
        AppHelpers.putStringPreference(pref.prefs, "AD_RECORD_POST_STATUS", pref.adRecordPostStatus);
    }
}
