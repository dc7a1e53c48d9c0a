/*
 * Runnable that DataMigration.handleUpgrade starts on a new thread: it runs the Wi-Fi network
 * database upgrade check, then clears the network list cache.
 */
package app.config;

import app.wifi.db.WifiNetworkHelper;

public class CacheUpgradeTask implements Runnable {
    public final DataMigration owner;

    public CacheUpgradeTask(DataMigration owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        WifiNetworkHelper.getInstance(this.owner.context).checkDbUpgrade();
        NetworkListStore.getInstance(this.owner.context).clearCache();
    }
}
