/*
 * Opens the Room database "login-history.db" for login history and keeps it in a lazily created
 * singleton. It registers the migration from version 1 to 2; AmIOnHistoryMigration renames the old
 * table, recreates it, and calls back into migrateTempData to copy rows and drop the temporary
 * table. performMaintenance checks the database file size against a resource limit and runs a DAO
 * delete statement inside a transaction when the file is too large.
 */
package openmobile.session.amionhistory;

import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.resources2.DimenIds;
import net.lorbelix.dao.HistoryDaoImpl;
import app.device.state.Logger2;

import androidx.room.Room;

import com.sollevel.conn.database.LoginHistoryDatabase;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmIOnHistoryDatabase {

    public static AmIOnHistoryDatabase instance;

    public static Context appContext;

    /**
     * Starts true and is flipped in the constructor, so the build block runs once for each
     * instance.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(true);

    public final Migration migration = new AmIOnHistoryMigration(this, 1 /*start*/, 2 /*end*/);

    public LoginHistoryDatabase database;

    public AmIOnHistoryDatabase(Context context) {
        // The static context is overwritten by each new instance; performMaintenance reads it for
        // the file path and the size limit.
        appContext = context;

        if (initialized.compareAndSet(true, false)) {
            RoomDatabase.Builder builderObject = Room.databaseBuilder(appContext, LoginHistoryDatabase.class, "login-history.db");
            builderObject.addMigrations(migration);
            // Queries may run on the calling thread, which includes the count query logged just
            // below.
            builderObject.allowMainThreadQueries();
            database = (LoginHistoryDatabase) builderObject.build();
            Logger2.info("SMC.AmIOnDatabaseCreator", "Login history table count : " + ((HistoryDaoImpl)database.getLoginHistoryDao()).getAllCount());
        }
    }

    public final void migrateTempData(SupportSQLiteDatabase support){
        try {
            //Migrate temp data to amionHistory
            support.execSQL("INSERT INTO amionHistory ('timestamp','clocHash','klocHash','authMethod','ssid','errorCode','ttl') SELECT * FROM amionHistoryTemp WHERE \"timestamp\" IS NOT NULL AND \"errorCode\" IS NOT NULL AND \"ttl\" IS NOT NULL");
            Logger2.info("SMC.AmIOnDatabaseCreator", "Inserted data to amionHistory");

            //Drop temp table amionHistoryTemp
            support.execSQL("DROP TABLE amionHistoryTemp");
            Logger2.info("SMC.AmIOnDatabaseCreator", "Drop table amionHistory");
            Logger2.info("SMC.AmIOnDatabaseCreator", "Migration completed from 1 to 2");
        }catch (Exception e){
            // Any exception is logged and swallowed, so the migration returns normally. The schema
            // is then checked by the delegate's validateMigration.
            Logger2.error("SMC.AmIOnDatabaseCreator", "Migration failed from 1 to 2 :" + e);
        }
    }

    public void performMaintenance() {
        String databasePath = this.appContext.getDatabasePath("login-history.db").getAbsolutePath();
        File aFile = new File(databasePath);
        long length = aFile.length();

        // The file length in bytes is compared with the integer resource, so a file exactly at the
        // limit also triggers the delete.
        if (length >= this.appContext.getResources().getInteger(DimenIds.amion_db_max_size)) {
            // Runs the DAO's shared delete statement inside a transaction.
            HistoryDaoImpl loginHistoryDao = (HistoryDaoImpl) this.database.getLoginHistoryDao();
            SupportSQLiteStatement statement = loginHistoryDao.deleteByErrorCodeAdapter.acquire();
            loginHistoryDao.database.beginTransaction();
            try {
                // Binds 18100 to the statement's first parameter. Without
                // setTransactionSuccessful, for example when the update throws, endTransaction
                // rolls the delete back.
                statement.bindLong(1, 18100L);
                statement.executeUpdateDelete();
                loginHistoryDao.database.setTransactionSuccessful();
            } finally {
                loginHistoryDao.database.endTransaction();
                // Returns the shared statement to the adapter even on failure, so it can be
                // acquired again.
                loginHistoryDao.deleteByErrorCodeAdapter.release(statement);
            }
        }
    }

    /**
     * The first call creates the instance; later calls return it and ignore their context
     * argument.
     */
    public static AmIOnHistoryDatabase getInstance(Context context){
        if (instance == null) {
            instance = new AmIOnHistoryDatabase(context);
        }
        return instance;
    }

    public LoginHistoryDatabase getDb(){
        return this.database;
    }

}
