/*
 * Runs one upload pass for the owning DemeterManager. When the stored activatedState is 3, it
 * first saves the current time under last_demeter_upload; the records in the record directory are
 * uploaded regardless.
 */
package app.demeter;

import android.content.SharedPreferences;

import app.config.ApplicationPrefs;

public class LastUploadUpdater implements Runnable
{
    public final DemeterManager owner;
    
    public LastUploadUpdater(DemeterManager m) {
        owner = m;
    }
    
    @Override
    public void run() {
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(DemeterManager.getContext(owner));
        long now = System.currentTimeMillis();
        if (appPrefs.activatedState == 3) {
            SharedPreferences.Editor edit = appPrefs.sharedPreferences.edit();
            edit.putLong("last_demeter_upload", now);
            edit.commit();
        }
        DemeterManager.getCounterHolder(owner).uploadRecords(DemeterConstants.RECORD_DIR, DemeterConstants.RECORD_SUBDIR);
    }
}
