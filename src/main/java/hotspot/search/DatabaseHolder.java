/*
 * Builds the Room database once, registers the 1-to-2 migration, and forces the file open so any
 * migration runs inside createDatabase. The migration hands the row copy to a separate thread
 * through startDataCopy, and that thread reads the database field set here.
 */
package hotspot.search;

import android.content.Context;

import app.hotspot.db.OfflineLocationDao2;
import com.bramevel.hotspotfinder.AppDatabase;

import java.util.concurrent.atomic.AtomicBoolean;


public class DatabaseHolder {

    /**
     * Starts true and is flipped to false by the first createDatabase call, so any later call from
     * any thread sees false and returns early.
     */
    public final AtomicBoolean created = new AtomicBoolean(true);
    public Context context;
    public AppDatabase database;

    public DatabaseHolder(Context context) {
        this.context = context;
    }

    public void createDatabase() {
        D("Creating DB from " + Thread.currentThread().getName());
        if (!created.compareAndSet(true, false))
            return; // Already created!
        androidx.room.RoomDatabase.Builder<AppDatabase> builder = androidx.room.Room.databaseBuilder(context, AppDatabase.class, "location-service-db");
        // Permits DAO calls on the main thread, such as the count query below.
        builder.allowMainThreadQueries();
        Migration1To2 migrationFrom = new Migration1To2(this, 1, 2);
        builder.addMigrations(migrationFrom);
        AppDatabase realDb = builder.build();
        D("DB was populated in thread " + Thread.currentThread().getName());
        // Assigned before the query below opens the file, so TempDataCopier, started during
        // migration, finds a non-null database.
        database = realDb;
        // force a DB hit so the database gets opened now
        ((OfflineLocationDao2) database.LSOfflineLocationDao()).getLSOfflineLocationCount();
    }

    public final void startDataCopy() {
        new TempDataCopier(this).start();
    }

    /**
     * Debug log line of the database build and migration.
     */
    static void D(String message) {
        android.util.Log.d("LS.DatabaseHolder", message);
    }
}
