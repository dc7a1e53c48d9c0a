package app.usage;

import android.content.SharedPreferences;
import android.database.SQLException;

import app.config.ApplicationPrefs;
import app.device.state.Logger2;

/**
 * This class contains the Runnable task for purging and consolidating the SQL databases
 * used for storing usage history.
 */
public class DbMaintenanceTask implements Runnable
{
	public final UsageHelper helper;
	public final ApplicationPrefs prefs;
	
	public DbMaintenanceTask(final UsageHelper helper, final ApplicationPrefs prefs)
	{
		this.helper = helper;
		this.prefs = prefs;
	}

	@Override
	public void run()
	{
		try
		{
			Logger2.info("OM.UsageHelper", new Object[]{"checkDbMaintenance: purging/consolidating db"});
			// Purging runs before consolidation, and each store gets its own argument.
			helper.usageDatabase.purge(500);
			helper.processStore.purge(40);
			helper.networkStore.purge(200);
				
			// The date is read once, so both stores consolidate against the same date.
			String currentDate = DateUtil.getCurrentDateString();
				
			// Consolidate all tables
			helper.processStore.consolidate(currentDate);
			helper.networkStore.consolidate(currentDate);
				
			// Remember when the maintenance was done
			SharedPreferences.Editor editor = prefs.prefs.edit();
			editor.putLong("last_db_maintenance_ts", System.currentTimeMillis());
			editor.commit();
		}
		catch (SQLException e)
		{
			Logger2.error("OM.UsageHelper", e.getMessage());
		}
	}
}
