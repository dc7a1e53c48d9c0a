package openmobile.session.amionhistory;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.device.state.Logger2;

/**
 * Version 1 to 2: rename the table, create the new schema, copy the rows, drop the old table.
 */
public class AmIOnHistoryMigration extends Migration{

    public final AmIOnHistoryDatabase creator;
    /**
     * Creates a new migration between {@code startVersion} and {@code endVersion}.
     *
     * @param startVersion The start version of the database.
     * @param endVersion   The end version of the database after this migration is applied.
     */
    public AmIOnHistoryMigration(AmIOnHistoryDatabase amIOnDatabaseCreator, int startVersion, int endVersion) {
        super(startVersion, endVersion);
        this.creator = amIOnDatabaseCreator;
    }

    @Override
    public void migrate(SupportSQLiteDatabase support) {
        // Errors are logged and not rethrown. validateMigration then decides whether opening
        // succeeds.
        try {
            Logger2.info("SMC.AmIOnDatabaseCreator", "Migration started from 1 to 2");

            support.execSQL("ALTER TABLE amionHistory RENAME TO amionHistoryTemp");
            Logger2.info("SMC.AmIOnDatabaseCreator", "Rename table to amionHistoryTemp");

            // Must match the columns in createAllTables and validateMigration.
            support.execSQL("CREATE TABLE amionHistory ('timestamp' INTEGER NOT NULL,'clocHash' TEXT,'klocHash' TEXT,'authMethod' TEXT,'ssid' TEXT,'errorCode' INTEGER NOT NULL,'ttl' INTEGER NOT NULL,Primary Key ('timestamp'))");
            Logger2.info("SMC.AmIOnDatabaseCreator", "Created table amionHistory");

            // The copy and drop run in the creator, against this same connection.
            creator.migrateTempData(support);
        } catch (Exception e) {
            Logger2.error("SMC.AmIOnDatabaseCreator", "Migration failed from 1 to 2 " + e);
        }
    }

}
