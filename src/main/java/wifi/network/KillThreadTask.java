/*
 * Runnable that interrupts the given thread if it is still alive. An interrupt only sets the
 * thread's flag or wakes a blocking call, so the target stops only if it reacts. Exceptions are
 * logged, not rethrown.
 */
package wifi.network;

import logging.connection.ConnectionLogger;

public class KillThreadTask implements Runnable
{
    public final Thread thread;

    public KillThreadTask(WiFiManager wifiHelper, Thread thread)
    {
        this.thread = thread;
    }

    @Override
    public void run()
    {
        try
        {
            if (thread.isAlive())
            {
                ConnectionLogger.info("OM.WifiManager", new Object[]{"Killing enableNetwork thread!"});
                thread.interrupt();
            }
        }
        catch (Exception e)
        {
            ConnectionLogger.error("OM.WifiManager", e.getMessage());
        }
    }
}
