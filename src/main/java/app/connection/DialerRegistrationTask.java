/*
 * Registers this device's dialer identity. It reads the valid client ID from application prefs and
 * derives a masked key from it. The key becomes the password, and with a fixed realm suffix the
 * username, and DsRegistrar registers and verifies that pair. A null ID or a default ID is logged
 * and skipped. Any exception during registration is swallowed, so run returns normally.
 */
package app.connection;

import app.config.ApplicationPrefs;
import app.ixvirio.DsRegistrar;
import logging.connection.ConnectionLogger;

public class DialerRegistrationTask implements Runnable
{
    public final ConnectionManager manager;
    public DialerRegistrationTask(ConnectionManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        // The registrar and the prefs lookup take two separate contexts obtained through
        // ConnectionManager's static accessors.
        DsRegistrar registrar = new DsRegistrar(ConnectionManager.getWifiContext(manager));
        final String dialerId = ApplicationPrefs.getInstance(ConnectionManager.getDisconnectContext(manager)).getValidClientId();

        try
        {
            if (dialerId == null)
            {
                ConnectionLogger.error(DsRegistrar.logTag, "dialerId cannot be null");
            }
            else
            {
                // The same masked key serves as the password and, with the realm appended, as the
                // username.
                final String fiUsername = registrar.buildMaskedKey(dialerId) + "@realm.example";
                final String fiPassword = registrar.buildMaskedKey(dialerId);
                if (fiUsername.startsWith("00000"))  // a default dialer ID is not registered
                {
                    ConnectionLogger.error(DsRegistrar.logTag, "default dialer ID, skipping registration");
                }
                else
                {
                    registrar.registerAndVerify(fiUsername, fiPassword);
                }
            }
        }
        catch (Exception ex)
        {
            // registration errors are ignored
        }
    }
}
