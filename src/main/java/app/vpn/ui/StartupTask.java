/*
 * Runnable that starts the stored VpnStarter with its stored Context and the fixed argument 5.
 */
package app.vpn.ui;

import android.content.Context;

public class StartupTask implements Runnable {
    public final VpnStarter starter;
    public final Context context;

    public StartupTask(VpnStarter v, Context c) {
        this.starter = v;
        this.context = c;
    }

    @Override
    public void run() {
        this.starter.start(this.context, 5);
    }
}
