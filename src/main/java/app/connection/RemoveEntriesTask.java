/*
 * Asks the ConnectionManager to remove its stored entries. Any exception is logged and not
 * rethrown, so run always returns normally.
 */
package app.connection;

import app.device.state.Logger2;

public class RemoveEntriesTask implements Runnable
{
    public final ConnectionManager manager;
    public RemoveEntriesTask(ConnectionManager manager)
    {
        this.manager = manager;
    }
    @Override
    public void run()
    {
        try {
            manager.removeiPassEntries();
        } catch (Exception e) {
            Logger2.error("OM.ConnectionManagerSM", "Exception:", e.getMessage());
        }
    }
}
