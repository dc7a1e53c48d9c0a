/*
 * Runs on the main thread after a successful post and removes every copy of the sent record: the
 * in-memory preference value, the stored AD_RECORD_POST_STATUS entry and the creator's
 * postedRecord.
 */
package app.core.aid;

import android.content.SharedPreferences;

import app.config.ApplicationPrefs;

public class RecordClearTask implements Runnable {

    public final AidRecordCreator creator;

    public RecordClearTask(AidRecordCreator creator) {
        this.creator = creator;
    }

    @Override
    public void run() {
        ApplicationPrefs pref = ApplicationPrefs.getInstance(creator.context);
        pref.adRecordPostStatus = null;

        SharedPreferences.Editor editor = pref.prefs.edit();
        editor.remove("AD_RECORD_POST_STATUS");
        // commit writes synchronously, before postedRecord is cleared.
        editor.commit();

        creator.postedRecord = null;
    }
}
