/*
 * Upgrades stored SDK data step by step, keyed on the integer sdk_base_version in
 * ApplicationPrefs. It is reached through a lazily created singleton that holds the first context
 * passed in. handleUpgrade runs every step whose threshold is at or above the stored version. A
 * missing key reads as 0 and runs all three steps: DS re-registration if activated, deletion of
 * INR config files, and FHIS2DB extraction. It then records version 3 and may start
 * CacheUpgradeTask on a new thread.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.connection.ConnectionManager;
import app.device.state.CopyableFile;
import app.provision.ProvisionManager;
import logging.connection.ConnectionLogger;

import java.io.File;

public class DataMigration {
    public final Context context;

    /**
     * Synchronized so that only one instance is created; later calls return it and ignore their
     * context argument.
     */
    public static synchronized DataMigration getInstance(Context context) {
        return instance == null ? instance = new DataMigration(context) : instance;
    }

    public void handleUpgrade(boolean runCacheUpgrade) {
        Context context = this.context;
        // Any exception ends the remaining steps before the new version is saved, so a later call
        // repeats them.
        try {
            int baseVersion = ApplicationPrefs.getInstance(context).prefs.getInt("sdk_base_version", 0);
            int currentVersion = 3;
            ConnectionLogger.i("SMCDataMigration", String.format("SDK base version : %s, Current version : %s", new Object[]{Integer.valueOf(baseVersion), 3}));
            if (baseVersion == 0) {
                int i = ApplicationPrefs.getInstance(context).activatedState;
                boolean isActivated = false;
                // Re-registration happens only when activatedState is 2.
                if (i == 2) {
                    isActivated = true;
                }
                if (isActivated) {
                    ConnectionLogger.i("SMCDataMigration", "register DS");
                    DsPreferences.getInstance(context).setDsRegistered(false);
                    ConnectionManager.getInstance(context).registerDS();
                }
            }
            if (baseVersion <= 1) {
                deleteStaleConfigs();
            }
            if (baseVersion <= 2) {
                ConnectionLogger.i("SMCDataMigration", "Extracting FHIS2DB");
                ProvisionManager.extractFHIS2DB(context, Config.getInstance(context));
            }
            // Saved only after all steps succeed; commit writes synchronously.
            SharedPreferences.Editor edit = ApplicationPrefs.getInstance(context).prefs.edit();
            edit.putInt("sdk_base_version", currentVersion);
            edit.commit();
            if (runCacheUpgrade) {
                // The cache work runs on its own thread, so handleUpgrade returns without waiting
                // for it.
                new Thread(new CacheUpgradeTask(this)).start();
            }
            ConnectionLogger.i("SMCDataMigration", "Exit SDK handleUpgrade ");
        } catch (Exception e) {
            ConnectionLogger.e("SMCDataMigration", e.getMessage());
        }
    }

    /**
     * Takes the directory of the bundled omclientconfig path and deletes every file there named
     * INR*.xml. A failed delete is passed over without logging, and any exception is logged.
     */
    public final void deleteStaleConfigs() {
        try {
            InrFileFilter inrFileFilter = new InrFileFilter(this);
            Config configFinder = Config.getInstance(context);

            String fileName = configFinder.makeConfigPath(Config.ConfigRoot.Bundle, Config.ConfigKind.OmClientConfig, "omclientconfig");
            File parent = new File(fileName);

            File[] configDirFiles = new CopyableFile(parent.getParent()).listFiles(inrFileFilter);
            for (File f : configDirFiles) {
                if (f.delete()) {
                    ConnectionLogger.i("SMCDataMigration", "deleted", f.getName());
                }
            }
        } catch (Exception e) {
            ConnectionLogger.e("SMCDataMigration", "Exception:", e.getMessage());
        }
    }

    public static DataMigration instance;

    public DataMigration(Context context) {
        this.context = context;
    }
}
