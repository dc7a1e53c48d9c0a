/*
 * Keeps Wi-Fi network definitions from directory XML files in a local SQLite database and looks
 * them up by SSID. Loading clears the tables and runs each configured directory file through a
 * DirectoryParser that is handed the shared instance. select then combines FHIS2, wildcard-regex
 * and exact-SSID matches into one de-duplicated, sorted NetworkRecordList. One instance, made by
 * getInstance, owns the DatabaseHelper, lazily compiled insert statements, a cache of compiled
 * wildcard patterns and a single cached directory priority; delete and clearDirectoryData reset
 * the two caches. Schema changes go through checkDbUpgrade: opening the file at version 10 lets
 * onUpgrade drop and recreate the tables and flag a reload, which upgradeDatabase then runs inside
 * one transaction.
 */
package app.wifi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.config.AuthCredential;
import app.config.Config;
import app.config.DirectoryParser;
import app.config.NetworkDirectoryParser;
import app.config.NetworkRecord;
import app.config.NetworkRecordList;
import app.config.UserPrefs;
import app.connection.telemetry.NetworkUtil;
import app.credential.CredentialSource;
import app.credential.StringNaiTemplate;
import app.credential.TypedNaiTemplate;
import app.device.state.Logger2;
import app.device.state.NumberParser;
import app.device.state.StringUtils;
import app.util.AppHelpers;
import app.wlan.types.AccessType;
import fhis.cache.Fhis2DbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Holds public mutable state and is meant to be reached through getInstance; constructing it
 * directly also overwrites the static context.
 */
public class WifiNetworkHelper {

    private static final String TAG = "OM.WifiNetworkHelper";

    /**
     * Tracks the reload after a schema change. onUpgrade sets UPGRADE_REQD, and upgradeDatabase
     * moves it to UPGRADE_IN_PROGRESS and then, only when no exception escapes the reload, to
     * UPGRADE_COMPLETE. NO_UPGRADE is the start value and stays as it is when the file already has
     * version 10.
     */
    private enum UpgradeStatus {
        NO_UPGRADE,
        UPGRADE_REQD,
        UPGRADE_IN_PROGRESS,
        UPGRADE_COMPLETE
    }
    /**
     * Static so the static nested DatabaseHelper can set it from onUpgrade without a reference to
     * an instance. Only onUpgrade sets it back to UPGRADE_REQD. If an exception leaves it at
     * UPGRADE_IN_PROGRESS, a later checkDbUpgrade skips the reload unless the file is upgraded
     * again.
     */
    public static UpgradeStatus upgradeStatus = UpgradeStatus.NO_UPGRADE;

    /**
     * Opens wifi_database.db at version 10, and every query and statement here goes through it.
     * SQLiteOpenHelper hands back its one open database on repeated getReadableDatabase and
     * getWritableDatabase calls.
     */
    public DatabaseHelper dbHelper;
    /**
     * These three statements are compiled on first use against the writable database, then rebound
     * and executed on each later call. Each stays null until the matching insert method first
     * runs.
     */
    public SQLiteStatement insertStatement;
    public SQLiteStatement wildcardInsertStatement;
    public SQLiteStatement directoryInsertStatement;
    /**
     * Cache of compiled wildcard patterns, one per row with a non-empty wildcardpattern.
     * queryWildcardNetworks fills it on its first read of the table, and delete empties it.
     */
    public List<WildcardEntry> wildcardEntries;
    /**
     * Priority of the first directory looked up by getDirectoryPriority; -1 means no lookup yet.
     * delete and clearDirectoryData set it back to -1.
     */
    public int cachedPriority;
    /**
     * Static and shared by every instance. The constructor and loadRecordsFromContext overwrite
     * it, and getInstance uses the context only of the call that builds the instance.
     */
    public static Context context;
    /**
     * The single instance made by getInstance. loadRecords and loadRecordsFromContext hand this
     * field, not this, to DirectoryParser, so it must be set before either load runs.
     */
    public static WifiNetworkHelper instance;

    /**
     * Projection for both network tables. The entry holding "outer_tunnel_credtype, account"
     * becomes two columns once the names are joined into SQL, so a cursor over this list has 26
     * columns, 0 to 25. parseRecords reads them by position: 4 is security_mode, 20 is broadcast
     * and 25 is prp_params.
     */
    public String[] networkColumns = {"ssid", "prefix", "suffix", "auth_method",
        "security_mode", "security_key", "priority", "dir_id","protocol",
        "inner_identity","outer_identity","ca_certificate", "validate_server_cert",
        "use_gateway_returned_url", "post_connect_url" , "inpr", "supportedprefixlist",
        "supportedsuffixlist", "commonrateselector", "iseelenabled", "broadcast",
        "servernameList", "trustedcalist", "outer_tunnel_credtype, account", "prp_params"};

    /**
     * Moves the legacy per-slot database file to the shared name before the helper for that name
     * is created.
     */
    public WifiNetworkHelper(final Context context) {
        WifiNetworkHelper.context = context;
        wildcardEntries = null;
        cachedPriority = -1;
        final UserPrefs userPrefs = UserPrefs.getInstance(context);
        String oldDatabaseName;
        // UserPrefs picks which legacy file, wifi_a.db or wifi_b.db, is in use. Only that one is
        // renamed to wifi_database.db and so keeps its data.
        oldDatabaseName = (userPrefs.isUsingWifiA()) ? "wifi_a.db" : "wifi_b.db";
        File oldDatabase = context.getDatabasePath(oldDatabaseName);
        boolean oldDbExists = oldDatabase.exists();
        if (oldDbExists) {
            String newDatabaseName = "wifi_database.db";
            Logger2.info(TAG, new Object[] {"Old databases exist. Performing cleanup!"});
            boolean rename = oldDatabase.renameTo(new File(oldDatabase.getParent(), 
                    newDatabaseName));
            Logger2.info(TAG, new Object[] {String.format("Rename operation: %s to %s - %s",
                    oldDatabaseName, newDatabaseName, statusText(rename))});
            // Both legacy names are passed to deleteDatabase after the rename, so no legacy slot
            // file is kept beside the renamed one.
            boolean deleteA = context.deleteDatabase("wifi_a.db");
            boolean deleteB = context.deleteDatabase("wifi_b.db");
            Logger2.info(TAG, new Object[] {
                    String.format("Delete operation: %s - %s, %s - %s", "wifi_a.db", 
                            statusText(deleteA),
                            "wifi_b.db", statusText(deleteB))});
        }
        // Only logs whether the shared file exists yet; the result does not change what follows.
        try {
            boolean dbExists = context.getDatabasePath("wifi_database.db").exists();
            Logger2.info(TAG, new Object[] { "WiFi DB Existence: wifi_database.db = ", dbExists});
        } catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage());
        }
        // Version 10 must match the helper in checkDbUpgrade, or the two would open the file at
        // different versions.
        this.dbHelper = new DatabaseHelper(context, "wifi_database.db", null, 10);
        // Replaces the null set at the top of the constructor, so queryWildcardNetworks can call
        // size() on the list from the first call.
        this.wildcardEntries = new ArrayList<WildcardEntry>();
    }

    /**
     * Finds wildcard rows whose stored regular expression matches the whole SSID. Returns a cursor
     * over their full networkColumns projection, ordered by priority then id, or null when nothing
     * matches or a query fails. The caller owns the returned cursor and must close it, as select
     * does.
     */
    public final Cursor queryWildcardNetworks(final String ssid) {
        final ArrayList<Integer> rowIds = new ArrayList<Integer>();
        Cursor cursor = null;
        Cursor c = null;
        try {
            // Once the cache holds entries, matching uses it and the table is not read again until
            // delete() clears the cache. An
            // empty table is queried on every call.
            if (this.wildcardEntries.size() > 0) {
                for (final WildcardEntry w : this.wildcardEntries) {
                    if (w.matches(ssid)) {
                        rowIds.add(w.id);
                    }
                }
            } else {
                // The first pass reads only ids and patterns, ordered by priority. It caches every
                // row with a non-empty pattern, matching or not, so later SSIDs can be tested
                // without reading the table.
                final String COLUMNS[] = new String[] { "id", "wildcardpattern" };
                try {
                    c = this.dbHelper.getReadableDatabase().query(true, "wifi_network_wildcard", 
                            COLUMNS, null, null, null, null, "priority", null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            final int id = c.getInt(0);
                            final String pattern = c.getString(1);
                            // Rows with a null or empty pattern never enter the cache. If the
                            // table holds only such rows, the cache stays empty and the table is
                            // read again on the next call.
                            if (StringUtils.isNullOrEmpty(pattern)) {
                                continue;
                            }
                            final WildcardEntry entry = new WildcardEntry(id, pattern);
                            this.wildcardEntries.add(entry);
                            if (!entry.matches(ssid)) {
                                continue;
                            }
                            rowIds.add(id);
                        }
                    }
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                catch (SQLException e) {
                    Logger2.error(TAG, e.getMessage());
                }
            }
            // The second pass loads full rows for the matched ids. For ids 3 and 7 the selection
            // is "id in ( 3, 7)", and the rows come back ordered by priority, then id.
            if (rowIds.size() > 0) {
                final String idSelection = this.buildIdClause(rowIds);
                cursor = this.dbHelper.getReadableDatabase().query(true, "wifi_network_wildcard", 
                        this.networkColumns, idSelection, null, null, null, "priority,id", null);
            }
        }catch(Exception e) {
            Logger2.error(TAG, e.getMessage());
        }
        return cursor;
    }

    /**
     * Pairs an SSID with its stored security_mode text for getNonBroadcastNetworks; both values
     * are copied from the row as read.
     */
    public class NetworkEntry {
        public String securityMode;
        public String ssid;

        public NetworkEntry(String ssid, String security) {
            this.ssid = ssid;
            this.securityMode = security;
        }
    }

    /**
     * Lists SSIDs from wifi_network whose broadcast column is the text 'false', ordered by
     * priority. Returns null, not an empty list, when the current config has no directories, and
     * returns what was gathered so far when the query fails. Wildcard rows are not consulted.
     */
    public List<NetworkEntry> getNonBroadcastNetworks() {
        final List<NetworkEntry> result = new ArrayList();

        //check if directory entry is not available
        if (Config.getInstance(context).directoriesConfig.getDirectoryList().size() == 0) {
            Logger2.info(TAG, new Object[] {"Direcory list is empty!!"});
            return null;
        }

        // sqlEscapeString quotes the literal, giving broadcast= 'false'. SQLite compares text
        // case-sensitively by default, so a stored "False" does not match.
        String oSelection = String.format("broadcast= %s",
                DatabaseUtils.sqlEscapeString("false"));
        Cursor cursor = null;
        try {
            // distinct applies to the ssid and security_mode pair, so one SSID can still appear
            // twice with different modes.
            cursor = this.dbHelper.getReadableDatabase().query(true, "wifi_network", 
                    new String[] { "ssid","security_mode" }, oSelection, null, null, null,
                    "priority", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String ssid = cursor.getString(0);
                    String secMode = cursor.getString(1);
                    // Rows with a null or empty SSID are dropped.
                    if (ssid != null && ssid.length() > 0) {
                        result.add(new NetworkEntry(ssid, secMode));
                    }
                }
            }
        } catch (SQLiteException sqle) {
            Logger2.error(TAG, "SQLiteException:", sqle.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    /**
     * Writes one network row, into wifi_network_wildcard when wildcard is true and into
     * wifi_network otherwise, and returns true once executeInsert runs. Arguments guarded with a
     * null check are stored as empty strings, which parseRecords depends on because it calls
     * string methods on several columns without checking for null. An SQLiteException is logged
     * and yields false.
     */
    public boolean insert(final int priority, final String ssid, final String prefix,
            final String suffix, final String authMethod, final String security,
            final String securityKey, final String dirId, final String protocolName,
            final String innerIdentity, final String outerIdentity, final String tunnelCredType,
            final String caCert, final String validateCert, final String gatewayReturnedUrl,
            final String postConnectUrl, final String inpr, final String supportedPrefixList,
            final String supportedSuffixList, final String commonRateSelector,
            final String iseelEnabled, final boolean wildcard, final List<String> ssids,
            final String broadCast, final String serverNameList, 
            final String trustedCaList ,final String account, final String prpParams) {
            try {
                if (wildcard) {
                    // The ssids are joined with "|", each between "(" and ")", and stored as
                    // wildcardpattern for WildcardEntry to compile later. The ssid column is
                    // stored too, but queryWildcardNetworks matches only on this pattern.
                    final String binding = this.buildPatternClause(ssids);
                    // Compiled once and reused. Each call rebinds all 27 positions, which must
                    // follow the column order in the statement, with wildcardpattern at 21.
                    if (this.wildcardInsertStatement == null) {
                        this.wildcardInsertStatement = this.dbHelper.getWritableDatabase()
                                .compileStatement(
                                "insert into wifi_network_wildcard(priority, ssid, prefix, "
                                + "suffix, auth_method, security_mode, security_key, dir_id, "
                                + "protocol, inner_identity, outer_identity,ca_certificate, "
                                + "validate_server_cert, Use_gateway_returned_url, "
                                + "post_connect_url,inpr,supportedprefixlist, supportedsuffixlist,"
                                + " commonrateselector, iseelenabled ,wildcardpattern, broadcast, "
                                + "servernamelist, trustedcalist, outer_tunnel_credtype, account, prp_params )"
                                + " values (?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?,?, ?,?,?,?,?,?)");
                    }
                    this.wildcardInsertStatement.bindLong(1, priority);
                    this.wildcardInsertStatement.bindString(2,
                            (ssid == null) ? "" : ssid);
                    this.wildcardInsertStatement.bindString(3,
                            (prefix == null) ? "" : prefix);
                    this.wildcardInsertStatement.bindString(4,
                            (suffix == null) ? "" : suffix);
                    this.wildcardInsertStatement.bindString(5,
                            (authMethod == null) ? "" : authMethod);
                    this.wildcardInsertStatement.bindString(6,
                            (security == null) ? "" : security);
                    this.wildcardInsertStatement.bindString(7,
                            (securityKey == null) ? "" : securityKey);
                    this.wildcardInsertStatement.bindString(8,
                            (dirId == null) ? "" : dirId);
                    this.wildcardInsertStatement.bindString(9,
                            (protocolName == null) ? "" : protocolName);
                    this.wildcardInsertStatement
                            .bindString(10,
                                    (innerIdentity == null) ? "" : innerIdentity);
                    this.wildcardInsertStatement
                            .bindString(11,
                                    (outerIdentity == null) ? "" : outerIdentity);
                    this.wildcardInsertStatement.bindString(12,
                            (caCert == null) ? "" : caCert);
                    this.wildcardInsertStatement.bindString(13,
                            (validateCert == null) ? "" : validateCert);
                    this.wildcardInsertStatement.bindString(14,
                            (gatewayReturnedUrl == null) ? "" : gatewayReturnedUrl);
                    this.wildcardInsertStatement.bindString(15,
                            (postConnectUrl == null) ? "" : postConnectUrl);
                    this.wildcardInsertStatement
                            .bindString(16, (inpr == null) ? "" : inpr);
                    this.wildcardInsertStatement.bindString(17,
                            (supportedPrefixList == null) ? "" : supportedPrefixList);
                    this.wildcardInsertStatement.bindString(18,
                            (supportedSuffixList == null) ? "" : supportedSuffixList);
                    this.wildcardInsertStatement.bindString(19,
                            (commonRateSelector == null) ? "" : commonRateSelector);
                    this.wildcardInsertStatement.bindString(20,
                            (iseelEnabled == null) ? "" : iseelEnabled);
                    this.wildcardInsertStatement.bindString(21,
                            binding);
                    this.wildcardInsertStatement.bindString(22,
                            broadCast);
                    this.wildcardInsertStatement.bindString(23,
                            (serverNameList == null) ? "" : serverNameList);
                    this.wildcardInsertStatement.bindString(24,
                            (trustedCaList == null) ? "" : trustedCaList);
                    this.wildcardInsertStatement.bindString(25,
                            (tunnelCredType == null) ? "" : tunnelCredType);
                    this.wildcardInsertStatement.bindString(26,
                            (account == null) ? "" : account);
                    this.wildcardInsertStatement.bindString(27, prpParams);
                    // The new row takes its autoincrement id, which queryWildcardNetworks later
                    // collects and passes to buildIdClause.
                    this.wildcardInsertStatement.executeInsert();
                    return true;
                }
                // Reused like the wildcard statement, with 26 positions and no wildcardpattern.
                if (this.insertStatement == null) {
                    this.insertStatement = this.dbHelper.getWritableDatabase().compileStatement(
                            "insert into wifi_network (" + "priority, ssid, prefix, suffix, " 
                            + "auth_method, security_mode, security_key, dir_id, protocol, "
                            + "inner_identity, outer_identity, ca_certificate, "
                            + "validate_server_cert, Use_gateway_returned_url, "
                            + "post_connect_url,inpr,supportedprefixlist, supportedsuffixlist, "
                            + "commonrateselector,iseelenabled, broadcast, servernameList, "
                            + "trustedcalist, outer_tunnel_credtype, account, prp_params)"
                            + " values (?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, "
                            + "?,?,?,?, ?,?,?,?,?,?)");
                }
                // Positions follow the column list just compiled: broadcast is at 21 here, whereas
                // the wildcard statement puts wildcardpattern at 21 and broadcast at 22.
                this.insertStatement.bindLong(1, priority);
                this.insertStatement.bindString(2, (ssid == null) ? "" : ssid);
                this.insertStatement.bindString(3, (prefix == null) ? "" : prefix);
                this.insertStatement.bindString(4, (suffix == null) ? "" : suffix);
                this.insertStatement.bindString(5,(authMethod == null) ? "" : authMethod);
                this.insertStatement.bindString(6, (security == null) ? "" : security);
                this.insertStatement.bindString(7,(securityKey == null) ? "" : securityKey);
                this.insertStatement.bindString(8, (dirId == null) ? "" : dirId);
                this.insertStatement.bindString(9,(protocolName == null) ? "" : protocolName);
                this.insertStatement.bindString(10,(innerIdentity == null) ? "" : innerIdentity);
                this.insertStatement.bindString(11,(outerIdentity == null) ? "" : outerIdentity);
                this.insertStatement.bindString(12, (caCert == null) ? "" : caCert);
                this.insertStatement.bindString(13,(validateCert == null) ? "" : validateCert);
                this.insertStatement.bindString(14,(gatewayReturnedUrl == null) ? "" : 
                    gatewayReturnedUrl);
                this.insertStatement.bindString(15,(postConnectUrl == null) ? "" : 
                    postConnectUrl);
                this.insertStatement.bindString(16, (inpr == null) ? "" : inpr);
                this.insertStatement.bindString(17,(supportedPrefixList == null) ? "" : 
                    supportedPrefixList);
                this.insertStatement.bindString(18,(supportedSuffixList == null) ? "" : 
                    supportedSuffixList);
                this.insertStatement.bindString(19,(commonRateSelector == null) ? "" : 
                    commonRateSelector);
                this.insertStatement.bindString(20,(iseelEnabled == null) ? "" : iseelEnabled);
                this.insertStatement.bindString(21, (broadCast == null) ? "" : broadCast);
                this.insertStatement.bindString(22,
                        (serverNameList == null) ? "" : serverNameList);
                this.insertStatement.bindString(23, (trustedCaList == null) ? "" : trustedCaList);
                this.insertStatement.bindString(24,
                        (tunnelCredType == null) ? "" : tunnelCredType);
                this.insertStatement.bindString(25, (account == null) ? "" : account);
                this.insertStatement.bindString(26, prpParams);
                this.insertStatement.executeInsert();
                return true;
            } catch (SQLiteException se) {
                Logger2.error(TAG, se.getMessage());
            }
        return false;
    }

    /**
     * Rebuilds the database from the update config in three steps: directory_data through
     * prepareDirectoryDb, then both network tables are emptied, then each directory XML in
     * Profile_update is parsed. Returns false when the directory step fails, when the config is
     * invalid, or when any single directory fails. In the last case it stops at that directory and
     * keeps the rows inserted so far, unless a caller wraps the call in a transaction.
     */
    public boolean loadRecords() {
        // prepareDirectoryDb checks validity of the config it is handed, so an invalid update
        // config returns false here before any network row is touched.
        boolean DirectoriesStatus = prepareDirectoryDb(Config.getUpdateInstance(context));
        if (DirectoriesStatus == false) {
            return false;
        }

        boolean result = true;
        String directoryName = "";

        try {
            Config cfg = Config.getUpdateInstance(context);
            if (!cfg.valid) {
                Logger2.error(TAG, "NO VALID PROFILE/CONFIG FOUND");
                return false;
            }
            Logger2.info(TAG, new Object[] { "Deleting wifi network data" });
            // Clearing the tables also empties the wildcard cache and the cached priority, so
            // lookups after the reload see only the new rows.
            this.delete();
            Logger2.info(TAG, new Object[] { "Parsing directories" });
            DirectoryParser dirParser = new DirectoryParser(WifiNetworkHelper.instance);

            for (NetworkDirectoryParser directory : cfg.directoryXmlList) {
                InputStream is = null;
                try {
                    // Each directory file is read from the app-private Profile_update directory by
                    // its configured name. The parser's baseDirectory is set to the Custom
                    // subdirectory there.
                    directoryName = context.getDir("Profile_update", Context.MODE_PRIVATE)
                            + "/" + directory.name;
                    is = new FileInputStream(directoryName);
                    // One parser is reused for every directory, so its id and baseDirectory are
                    // set again before each readXML.
                    dirParser.setDirectoryID(directory.id);
                    dirParser.baseDirectory = context
                            .getDir("Profile_update", Context.MODE_PRIVATE).toString()
                            + "/Custom";

                    dirParser.readXML(is);
                    Logger2.info(TAG, new Object[] { "loadWifiRecords(): ",
                        String.format("directory %s loaded", directoryName) });
                } catch (IOException ex) {
                    Logger2.error(TAG, "loadWifiRecords(): ", String
                            .format("XML file not found %s %s", directoryName, ex.getMessage()));
                    result = false;
                } catch (Exception ex) {
                    Logger2.error(TAG, "loadWifiRecords(): ", String
                            .format("error processing directory XML %s %s", directoryName, ex.getMessage()));
                    result = false;
                } finally {
                   // The return inside finally runs after the stream is closed and ends the whole
                   // load at the first directory that failed.
                   WifiNetworkHelper.closeQuietly(is);
                   if (result == false) {
                       return false;
                   }
                }
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "loadWifiRecords: ", String.format("error processing directory XML %s %s",
                    directoryName, ex.getMessage()));
            result = false;
        }
        return result;
    }

    /**
     * Builds candidate records for one SSID and a security bitmask string, or returns null when
     * the current config has no directories. Candidates come from three steps: an FHIS2 record
     * when an FHIS directory exists and FHIS2 has entries for the SSID, then wildcard matches,
     * then exact-SSID rows. The last two steps share one uniqueIds set, and the FHIS2 record never
     * enters it. The list is sorted with UsageComparator, and an SQLiteException returns what was
     * collected, unsorted.
     */
    public NetworkRecordList select(final String ssid, final String security) {

        String selection;
        NetworkRecordList result = null;

        if (Config.getInstance(context).directoriesConfig.getDirectoryList().size() == 0) {
            Logger2.info(TAG, new Object[] {"Directory list is empty!!"});
            return null;
        }

        final HashSet<String> uniqueIds = new HashSet<String>();
        result = new NetworkRecordList();
        try {
            // sqlEscapeString quotes the SSID and doubles any single quote, so Joe's Cafe yields
            // ssid= 'Joe''s Cafe'.
            selection = String.format("ssid= %s", DatabaseUtils.sqlEscapeString(ssid));
            Logger2.debug(TAG, "Fetching Record for :" + ssid);
            AuthCredential fhisDirectory = Config.getInstance(context).getFHISDirectory();
            if (fhisDirectory != null
                    && Fhis2DbHelper.getInstance(context).createConfigBySSID(ssid).size() > 0) {
                Logger2.info(TAG, new Object[] { String.format("%s is present in FHIS2 DB", ssid) });
                // The FHIS2 record uses the FHIS directory's userName as its directory id. Its
                // priority comes from getDirectoryPriority, which can be a value cached for
                // another directory or 1000.
                String dirId = fhisDirectory.userName;
                String authMeth = NetworkUtil.getAuthMethodStr(AccessType.FHIS2);
                int priority = getDirectoryPriority(dirId);
                String displayTitle = NetworkUtil.getAuthMethodStr(AccessType.FHIS2);
                NetworkRecord fhisRecord = new NetworkRecord(ssid, "", "", authMeth, "",
                        security, "", NetworkRecord.NetworkType.DIRECTORY, priority, dirId,
                        "0", displayTitle);
                fhisRecord.setPasswordMode(UserPrefs.getInstance(context));
                NetworkRecord.BlobIdSet wifiBlobIdSet = new NetworkRecord.BlobIdSet();
                wifiBlobIdSet.dirty = true;
                fhisRecord.blobIds = wifiBlobIdSet;
                result.add(fhisRecord);

            }
            // Wildcard matches are parsed first, so when a wildcard row and an exact row produce
            // the same key, the wildcard record is kept.
            Cursor cursor = queryWildcardNetworks(ssid);
            if (cursor != null) {
                parseRecords(cursor, result, ssid, security, uniqueIds);
                cursor.close();
            }
            // Exact rows are matched on ssid alone; security filtering happens in parseRecords
            // through the bitmask.
            cursor = this.dbHelper.getReadableDatabase().query(true, "wifi_network",
                    this.networkColumns, selection, null, null, null, "priority", null);
            if (cursor != null) {
                parseRecords(cursor, result, ssid, security, uniqueIds);
                cursor.close();
            }
            if (result.size() == 0) {
                Logger2.info(TAG, new Object[] { "Selection: " + selection + " returned no records." });
            } else {
                Collections.sort(result, new UsageComparator());
                Logger2.info(TAG, new Object[] { "Selection: " + selection + " returned " + result.size() + " records" });
            }
        } catch (SQLiteException se) {
            Logger2.error(TAG, se.getMessage());
        }
        return result;
    }

    /**
     * Appends one directory_data row for a configured directory, storing null fields as empty
     * strings. getDirectoryXmlList reads the same five columns back in this order. An
     * SQLiteException is only logged, so prepareDirectoryDb cannot tell that a row was skipped.
     */
    public final void insertDirectoryRow(NetworkDirectoryParser directory) {
        try {
            if (this.directoryInsertStatement == null) {
                this.directoryInsertStatement = this.dbHelper
                        .getWritableDatabase()
                        .compileStatement("insert into directory_data (" + "dir_id, filename, "
                                    + "version , version_delimiter, "
                                    + "geo_region)  values (?,?,?,?, ?)");
            }
            this.directoryInsertStatement.bindString(1, (directory.id == null) ? "" : directory.id);
            this.directoryInsertStatement.bindString(2, (directory.name == null) ? "" : directory.name);
            this.directoryInsertStatement.bindString(3, (directory.version == null) ? "" : directory.version);
            this.directoryInsertStatement.bindString(4, (directory.delimiter == null) ? "" : directory.delimiter);
            this.directoryInsertStatement.bindString(5, (directory.geoRegion == null) ? "" : directory.geoRegion);
            this.directoryInsertStatement.executeInsert();
        } catch (SQLiteException se) {
            Logger2.error(TAG, se.getMessage());
        }

    }

    /**
     * Parses each directory XML of the current config from the app-private Profile directory into
     * the network tables, after replacing the static context with arg. Unlike loadRecords, it does
     * not clear the tables or set the parser's baseDirectory; upgradeDatabase calls it after
     * onUpgrade has recreated the tables empty. Returns false for an invalid config or at the
     * first directory that fails, keeping rows already inserted.
     */
    public final boolean loadRecordsFromContext(Context arg) {
        context = arg;
        boolean result = true;
        String directoryName = "";
        try {
            Config cfg = Config.getInstance(context);
            if (!cfg.valid) {
                Logger2.error(TAG, "NO VALID PROFILE/CONFIG FOUND");
                return false;
            }
            DirectoryParser dirParser = new DirectoryParser(WifiNetworkHelper.instance);
            for (NetworkDirectoryParser directory : cfg.directoryXmlList) {
                InputStream is = null;
                try {
                    directoryName = context.getDir("Profile", Context.MODE_PRIVATE)
                            + "/" + directory.name;
                    is = new FileInputStream(directoryName);
                    // The shared parser's directoryId is reassigned before each readXML.
                    dirParser.directoryId = directory.id;
                    dirParser.readXML(is);
                } catch (FileNotFoundException ex) {
                    Logger2.error(TAG, "loadWifiRecords(context): ", String
                            .format("XML file not found %s %s", directoryName, ex.getMessage()));
                    result = false;
                 } catch (Exception ex) {
                    Logger2.error(TAG, "loadWifiRecords(context): ", String
                            .format("error reading directory XML %s %s", directoryName, ex.getMessage()));
                    result = false;
                } finally {
                    WifiNetworkHelper.closeQuietly(is);
                    if (result == false) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "loadWifiRecords(context): ", String.format("error reading directory XML %s %s",
                        directoryName, ex.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Replaces directory_data with one row per configured directory XML. Returns true unless the
     * config is invalid or an exception escapes. Row failures are swallowed inside
     * insertDirectoryRow, so true does not prove that every row was written.
     */
    public final boolean prepareDirectoryDb(Config cfg) {
        try {
            if (!cfg.valid) {
                Logger2.error(TAG, "NO VALID PROFILE/CONFIG FOUND");
                return false;
            }
            Logger2.info(TAG, new Object[] {"Clearing old directory data"});
            this.clearDirectoryData();
            Logger2.info(TAG, new Object[] {"Inserting new directory data"});
            for (NetworkDirectoryParser directory : cfg.directoryXmlList) {
                this.insertDirectoryRow(directory);
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "prepareDirectoryDB : ", ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Turns each cursor row, read in networkColumns order, into a NetworkRecord for the requested
     * SSID. A record is appended when its security bits overlap the requested mask, its directory
     * has an AuthCredential in the current config, and its dedup key is new. Any exception, such
     * as malformed prp_params JSON, ends the whole loop and keeps the records already added.
     */
    public final void parseRecords(Cursor cursor, NetworkRecordList result, 
            String ssid, String security,
            HashSet<String> uniqueIds) {
        try {
            if (cursor != null) {
                int securityMask = 0;
                // security must be a decimal integer. If it does not parse, the mask stays 0 and
                // the check below drops every row.
                try {
                    securityMask = Integer.valueOf(security);
                } catch (NumberFormatException ex) {
                    Logger2.error(TAG, 
                            String.format("Invalid security value %s for %s", security, ssid));
                }

                while (cursor.moveToNext()) {
                    // security_mode is stored as text and read as an integer, giving 0 for text
                    // SQLite cannot convert. With mask 3, a row of 2 passes because 2 & 3 = 2,
                    // while a row of 4 is skipped because 4 & 3 = 0.
                    int thisSecurity = cursor.getInt(4);
                    if ((thisSecurity & securityMask) == 0) {
                        continue;
                    }
                    NetworkRecord rec = new NetworkRecord();
                    // The record takes the requested SSID, not the row's ssid column, so a
                    // wildcard match reports the SSID that was looked up.
                    rec.ssid = ssid;
                    rec.prefix = cursor.getString(1);
                    rec.suffix = cursor.getString(2);
                    String accMeth = cursor.getString(3);
                    rec.authMethod = NetworkUtil
                        .getAuthMethodStr(NetworkUtil.getAccessType(accMeth));
                    rec.accessProcedure = accMeth;
                    rec.security = cursor.getString(4);
                    rec.securityKey = cursor.getString(5);
                    rec.priority = cursor.getInt(6);
                    rec.sourceId = cursor.getString(7);
                    rec.networkType = NetworkRecord.NetworkType.DIRECTORY;
                    String protocolName = cursor.getString(8);
                    String innerIdentity = cursor.getString(9);
                    String outerIdentity = cursor.getString(10);
                    String serverNames = cursor.getString(21);
                    String trustedCa = cursor.getString(22);
                    String caCert = cursor.getString(11);
                    String validateCert = cursor.getString(12);
                    String tunnelCredType = cursor.getString(23);
                    String accountType = cursor.getString(24);
                    CredentialSource credType = null;
                    // The stored credential type is compared case-insensitively with the two
                    // CredentialSource names. Anything else, including an empty string, leaves
                    // credType null.
                    if (tunnelCredType != null) {
                        if (tunnelCredType.compareToIgnoreCase(
                                CredentialSource.DEFINED_SOURCE.toString()) == 0) {
                            credType = CredentialSource.DEFINED_SOURCE;
                        } else if (tunnelCredType.compareToIgnoreCase(
                                CredentialSource.USER_SPECIFIED.toString()) == 0) {
                            credType = CredentialSource.USER_SPECIFIED;
                        }
                    }
                    // Only a case-insensitive "true" turns on server certificate validation; null,
                    // empty or any other text means false.
                    boolean validate = (validateCert != null) ? 
                            (validateCert.compareToIgnoreCase("true") == 0) : false;
                    StringNaiTemplate innerNai = new StringNaiTemplate(innerIdentity);
                    TypedNaiTemplate outerNai = new TypedNaiTemplate(credType, outerIdentity);
                    final NetworkRecord.AccountInfo tempInfo =
                            new NetworkRecord.AccountInfo(accountType, protocolName, accMeth, 
                                    innerNai, outerNai, serverNames, trustedCa, caCert, validate);
                    rec.accountInfo = tempInfo;
                    // use_gateway_returned_url is read without a null check. Rows written by
                    // insert satisfy this because a null argument is bound as an empty string.
                    // Only a case-insensitive "TRUE" sets cached.
                    String isUseGatewayReturnedUrlStr = cursor.getString(13);
                    Logger2.debug("SMC.IpassNwRecord", "gateway returned url bool is set to " + 
                            isUseGatewayReturnedUrlStr);
                    rec.cached = isUseGatewayReturnedUrlStr.equalsIgnoreCase("TRUE");
                    rec.notes = cursor.getString(14);
                    // Lists are split on commas without trimming the parts, so "a, b" gives "a"
                    // and " b". A blank column gives null rather than an empty array.
                    String prefixList = cursor.getString(16);
                    if (prefixList.trim().length() > 0) {
                        rec.supportedPrefixes = prefixList.split(",");
                    } else {
                        rec.supportedPrefixes = null;
                    }
                    String suffixList = cursor.getString(17);
                    if (suffixList.trim().length() > 0) {
                        rec.supportedSuffixes = suffixList.split(",");
                    } else {
                        rec.supportedSuffixes = null;
                    }
                    rec.extraInfo = cursor.getString(18);
                    // the directory entry's PRP parameters, as DirectoryParser stored them
                    JSONArray prpParams = new JSONArray(cursor.getString(25));
                    // Each element must itself be an array of three strings followed by a boolean.
                    // A shorter element or a malformed column throws, and the outer catch then
                    // stops the parse.
                    for (int i = 0; i < prpParams.length(); i++) {
                        JSONArray p = prpParams.getJSONArray(i);
                        rec.prpAuthConfigs.add(new NetworkRecord.PrpAuthConfig(p.getString(0), p.getString(1), p.getString(2), p.getBoolean(3)));
                    }

                    Config cfg = Config.getInstance(context);
                    String iseelStr = cursor.getString(19);
                    // iseelenabled counts only when directory support is on in the current config
                    // and the trimmed text parses to 1; otherwise iseelEnabled keeps its default.
                    if(cfg.directoriesConfig.supported) {
                        iseelStr = iseelStr.trim();
                        if (!StringUtils.isNullOrEmpty(iseelStr)) {
                            int iseelEnb = NumberParser.getInteger(iseelStr);
                            if (1 == iseelEnb) {
                                rec.iseelEnabled = true;
                            }
                        }
                    }
                    //set default for password mode
                    rec.setPasswordMode(UserPrefs.getInstance(context));
                    // Column 20 is broadcast in networkColumns. passwordEnabled is therefore true
                    // when that column is empty or a case-insensitive "true", and false for values
                    // such as "false".
                    String isPasswordEnabledStr = cursor.getString(20);
                    rec.passwordEnabled = StringUtils.isNullOrEmpty(isPasswordEnabledStr) ||
                            isPasswordEnabledStr.equalsIgnoreCase("true");

                    boolean addToList = true;
                    // Skip records whose key was already added
                    String authFmt = Config.getInstance(context).getAuthFormat(rec.sourceId);
                    AuthCredential authCred = Config.getInstance(context).
                            getDirectoryRecord(rec.sourceId);
                    // The key joins the record's auth info, the directory's auth format, its
                    // usidEnabled flag and the sorted prefix and suffix lists. Rows that agree on
                    // all of these collapse into the first one seen. When getDirectoryRecord
                    // returns null, the record is neither keyed nor added.
                    if (authCred != null) {
                        String keyToUse = rec.getAuthInfo() + authFmt + authCred.usidEnabled +
                                rec.formatSortedArray(rec.supportedPrefixes) +
                                rec.formatSortedArray(rec.supportedSuffixes);
                        if (uniqueIds.contains(keyToUse) == true) {
                                addToList = false;
                        } else {
                            uniqueIds.add(keyToUse);
                        }
                        if (addToList) {
                            Logger2.info(TAG, new Object[] {
                                    ssid, " ", keyToUse, "and",
                                    String.format(" >> %s", rec.toString()) });
                            result.add(rec);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage());
        }
    }

    /**
     * Closes a possibly null stream and logs an IOException instead of throwing it, so a finally
     * block can call it even when the open failed.
     */
    public static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
                Logger2.error(TAG, "IOException: ", ex.getMessage());
            }
        }
    }

    /**
     * Lazily creates the one shared helper under the class lock. The context passed on the first
     * call builds it, and arguments on later calls are ignored.
     */
    public static synchronized WifiNetworkHelper getInstance(final Context context) {
        if (WifiNetworkHelper.instance == null) {
            WifiNetworkHelper.instance = new WifiNetworkHelper(context);
        }
        return WifiNetworkHelper.instance;
    }

    /**
     * Turns row ids into a WHERE clause, formatted with Locale.US so the digits stay ASCII: [5]
     * gives "id= 5" and [3, 7] gives "id in ( 3, 7)". queryWildcardNetworks calls it only with a
     * non-empty list.
     */
    public final String buildIdClause(final ArrayList<Integer> idArray) {
        final StringBuilder sb = new StringBuilder();
        if (idArray.size() == 1) {
            sb.append(String.format(Locale.US, "id= %d", idArray.get(0)));
        } else {
            for (final int id : idArray) {
                if (sb.length() == 0) {
                    sb.append(String.format(Locale.US, "id in ( %d", id));
                } else {
                    sb.append(String.format(Locale.US, ", %d", id));
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Joins SSID patterns with "|", passing each to AppHelpers with "(" and ")". A null or empty
     * list gives an empty string. insert stores the result as wildcardpattern, and WildcardEntry
     * compiles it as one regular expression.
     */
    public final String buildPatternClause(final List<String> ssidList) {
        final StringBuilder sb = new StringBuilder();
        if (ssidList != null) {
            for (final String ssid : ssidList) {
                if (sb.length() != 0) {
                    sb.append("|");
                }
                AppHelpers.appendThreeStringsVoid(sb, "(", ssid ,")");
            }
        }
        return sb.toString();
    }

    public final String statusText(boolean success) {
        return (success) ? "success" : "failed";
    }

    /**
     * Empties directory_data and forgets the cached priority, so the next getDirectoryPriority
     * queries again. Network rows are left as they are, and errors are only logged.
     */
    public final void clearDirectoryData() {
        try {
            this.cachedPriority = -1;
            this.dbHelper.getWritableDatabase().execSQL("delete from directory_data");
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }

    }

    /**
     * Runs the reload that onUpgrade requested. It closes the probe helper from checkDbUpgrade,
     * then rebuilds directory_data and the network rows from the current config inside one
     * transaction on dbHelper. The transaction is marked successful even when either step returns
     * false. Only an exception skips that mark, in which case endTransaction rolls back and the
     * status stays UPGRADE_IN_PROGRESS.
     */
    public final void upgradeDatabase(DatabaseHelper helper) {
        Logger2.info(TAG, new Object[] {
                String.format("Upgrade status : %s", upgradeStatus)});
        if (upgradeStatus == UpgradeStatus.UPGRADE_REQD) {
            helper.close();
            Logger2.info(TAG, new Object[] {"Starting DB Upgrade check"});
            upgradeStatus = UpgradeStatus.UPGRADE_IN_PROGRESS;
            // The begin, mark and end calls each fetch dbHelper's writable database. Android ties
            // a transaction to the calling thread, so all three must run on one thread, as they do
            // here.
            beginTransaction();
            try {
                //loadWifiRecords
                boolean result = prepareDirectoryDb(Config.getInstance(context));
                Logger2.info(TAG, new Object[] {"Prepare directory db operation : ",
                    result});
                result = loadRecordsFromContext(context);
                Logger2.info(TAG, new Object [] {"Load wifi records operation : ",
                    result});
                Logger2.info(TAG, new Object [] {"DB Upgrade complete" });
                upgradeStatus = UpgradeStatus.UPGRADE_COMPLETE;
                setTransactionSuccessful();
            } catch (Exception ex) {
                Logger2.error(TAG, ex.getMessage());
            } finally {
                endTransaction();
            }
        }
    }

    /**
     * Returns the priority of the given directory, cached after the first lookup.
     *
     * @param id Directory ID in question
     * @return Priority from database, or 1000 if none was found
     */
    public final int getDirectoryPriority(String id) {
        // The cache holds one number whatever the id. After the first lookup, every id gets that
        // value until delete or clearDirectoryData resets it.
        if (this.cachedPriority != -1) {
            return this.cachedPriority;
        }

        // 1000 is stored before the query runs, so a missing row or a failed query also caches
        // 1000.
        this.cachedPriority = 1000;

        Cursor c = null;
        try {
            // Takes the priority of any one wifi_network row of that directory; with no order
            // clause, which row SQLite returns is unspecified.
            c = this.dbHelper.getReadableDatabase().rawQuery(
                "select priority from wifi_network where dir_id = ? limit 1", new String[] { id });
            if (c.moveToFirst()) {
                this.cachedPriority = c.getInt(0);
            }
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return this.cachedPriority;
    }

    /**
     * Starts a transaction on dbHelper's database. A failure is logged rather than thrown, so
     * upgradeDatabase carries on, and the later transaction calls may log errors of their own.
     */
    public void beginTransaction() {
        Logger2.info(TAG, new Object[] {"Starting transaction"});
        try {
            this.dbHelper.getWritableDatabase().beginTransaction();
        } catch (IllegalStateException | SQLException ex) {
            Logger2.error(TAG, ex.getMessage());
        }
    }

    /**
     * Opens wifi_database.db through a separate helper and runs a count query only to force the
     * open. That open is when SQLiteOpenHelper calls onCreate, or onUpgrade if the stored version
     * is below 10. If onUpgrade has run in this process through either helper, upgradeDatabase
     * performs the reload; otherwise nothing is reloaded.
     */
    public synchronized void checkDbUpgrade() {
        DatabaseHelper helper = null;
        try {
            helper = new DatabaseHelper(context, "wifi_database.db", null, 10);
            helper.getReadableDatabase()
            .query("wifi_network", new String[]{"count(*)"}, null, null, null, null, null).close();
            upgradeDatabase(helper);
        } catch (SQLiteException e) {
            Logger2.error(TAG, e.getMessage());
        }
    }

    /**
     * Empties both network tables and resets the wildcard cache and the cached priority, so
     * queryWildcardNetworks reads the table again and getDirectoryPriority queries afresh.
     * directory_data is kept. Errors are only logged, and if the first delete fails the second is
     * skipped.
     */
    public void delete() {
        try {
            this.cachedPriority = -1;
            this.wildcardEntries.clear();
            this.dbHelper.getWritableDatabase().execSQL("delete from wifi_network");
            this.dbHelper.getWritableDatabase().execSQL("delete from wifi_network_wildcard");
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }
    }

    /**
     * Commits if setTransactionSuccessful was called for this transaction and rolls back
     * otherwise, as SQLiteDatabase does. An error is logged instead of thrown.
     */
    public void endTransaction() {
        Logger2.info(TAG, new Object[] {"Ending transaction"});
        try {
            this.dbHelper.getWritableDatabase().endTransaction();
        } catch (IllegalStateException | SQLException ex) {
            Logger2.error(TAG, ex.getMessage());
        }
    }

    /**
     * Rebuilds the directory descriptors from directory_data, passing the five columns in the
     * order insertDirectoryRow stored them. The query is distinct and has no order clause, so
     * identical rows come back once and in no set order. On an SQLException, the list gathered so
     * far is returned.
     */
    public List<NetworkDirectoryParser> getDirectoryXmlList() {
        List<NetworkDirectoryParser> xmlList = new ArrayList<NetworkDirectoryParser>();
        try {
            final String[] directoryColumns = {
                    "dir_id", "filename",
                    "version", "version_delimiter", "geo_region" };
            Cursor directoryCursor = this.dbHelper.getReadableDatabase().query(true,
                    "directory_data", directoryColumns, null, null, null, null, null,
                    null);
            if (directoryCursor != null) {
                while (directoryCursor.moveToNext()) {
                    xmlList.add(new NetworkDirectoryParser(directoryCursor.getString(0),
                            directoryCursor.getString(1), directoryCursor.getString(2),
                            directoryCursor.getString(3), directoryCursor.getString(4)));
                }
                directoryCursor.close();
            }
            Logger2.info(TAG, new Object[] { "Total directory record count : ", xmlList.size() });
        } catch (SQLException ex) {
            Logger2.error(TAG, "getDirectoryXmlList: ", ex.getMessage());
        }
        return xmlList;
    }

    /**
     * Counts wifi_network rows only; wildcard rows are excluded, and 0 is returned when the query
     * fails.
     */
    public int getRecordCount() {
        int result = 0;
        try {
            Cursor cursor = this.dbHelper.getReadableDatabase().query("wifi_network",
                    new String[] { "count(*)" }, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (SQLiteException se) {
            Logger2.error(TAG, se.getMessage());
        }
        return result;
    }

    /**
     * Clears all three tables through the shared instance. It then deletes the legacy file of the
     * slot that UserPrefs does not currently select, the opposite of the file the constructor
     * renames.
     */
    public void handleDeactivation() {
        getInstance(context).delete();
        getInstance(context).clearDirectoryData();
        final UserPrefs userPreferences = UserPrefs.getInstance(context);
        String oldDatabaseName;
        if (userPreferences.isUsingWifiA()) {
            oldDatabaseName = "wifi_b.db";
        } else {
            oldDatabaseName = "wifi_a.db";
        }
        context.deleteDatabase(oldDatabaseName);
    }

    /**
     * Marks the current transaction to commit at endTransaction. With no transaction open on this
     * thread, SQLiteDatabase throws IllegalStateException, which is logged here.
     */
    public void setTransactionSuccessful() {
        Logger2.info(TAG, new Object[] {"Transaction successful!"});
        try {
            this.dbHelper.getWritableDatabase().setTransactionSuccessful();
        } catch (IllegalStateException ex) {
            Logger2.error(TAG, ex.getMessage());
        }
    }

    /**
     * Owns the schema of wifi_database.db. Both helpers in this class open it at version 10, and
     * an upgrade discards all stored rows.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(final Context context, final String name,
                final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            Logger2.info(TAG, new Object[] {"onCreate"});
            try {
                db.execSQL("create table wifi_network " + 
                        "(id integer primary key autoincrement, " 
                         + " priority integer, "
                         + " ssid text, "
                         + " prefix text, "
                         + " suffix text, "
                         + " auth_method text, "
                         + " security_mode text, "
                         + " security_key text, "
                         + " dir_id text, "
                         + " protocol text, "
                         + " outer_identity text, "
                         + " inner_identity text, "
                         + " ca_certificate text, "
                         + " validate_server_cert text, "
                         + " use_gateway_returned_url, "
                         + " post_connect_url, "
                         + " inpr text,"
                         + " supportedprefixlist text,"
                         + " supportedsuffixlist text,"
                         + " commonrateselector text,"
                         + " iseelenabled text,"
                         + " broadcast\ttext,"
                         + " servernamelist text,"
                         + " trustedcalist  text, outer_tunnel_credtype text," 
                         + " account text, prp_params text"
                         + ")");
            } catch (SQLiteException e) {
                Logger2.error(TAG, e.getMessage());
            }
            try {
                // The wildcard table has the same columns plus wildcardpattern. Its autoincrement
                // id is what queryWildcardNetworks caches and passes to buildIdClause.
                db.execSQL("create table wifi_network_wildcard" + "(id integer primary key autoincrement, "
                        + " priority integer, "
                        + " ssid text, "
                        + " prefix text, "
                        + " suffix text, "
                        + " auth_method text, "
                        + " security_mode text, "
                        + " security_key text, "
                        + " dir_id text, "
                        + " protocol text, "
                        + " outer_identity text, "
                        + " inner_identity text, "
                        + " ca_certificate text, "
                        + " validate_server_cert text, "
                        + " use_gateway_returned_url, "
                        + " post_connect_url, "
                        + " inpr text,"
                        + " supportedprefixlist text,"
                        + " supportedsuffixlist text,"
                        + " commonrateselector text,"
                        + " iseelenabled text,"
                        + " broadcast\ttext,"
                        + " servernamelist text,"
                        + " trustedcalist  text, outer_tunnel_credtype text,"
                        + " account text , wildcardpattern text, prp_params text )");
            } catch (SQLiteException e) {
                Logger2.error(TAG, e.getMessage());
            }
            try {
                // directory_data holds one row per configured directory file, written by
                // insertDirectoryRow and read by getDirectoryXmlList.
                db.execSQL("create table directory_data"
                        + "(id integer primary key autoincrement, "
                        + " dir_id text, " 
                        + " filename text, " 
                        + " version text, " 
                        + " version_delimiter text, "
                        + " geo_region text) ");
            } catch (SQLiteException e) {
                Logger2.error(TAG, e.getMessage());
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Logger2.info(TAG, new Object[] { String.format("onUpgrade from %d to %d", oldVersion, newVersion) });
            try {
                db.execSQL("drop table wifi_network");
            } catch (SQLiteException e) {
                Logger2.error(TAG, e.getMessage());
            }
            try {
                db.execSQL("drop table wifi_network_wildcard");
            } catch (SQLiteException e) {
                Logger2.error(TAG, e.getMessage());
            }
            try {
                db.execSQL("drop table directory_data");
            } catch (SQLiteException e) {
                Logger2.error(TAG, e.getMessage());
            }
            onCreate(db);
            // Tables were recreated empty, so the records have to be reloaded
            WifiNetworkHelper.upgradeStatus = UpgradeStatus.UPGRADE_REQD;
        }
    }

    /**
     * Pairs a wildcard row id with its pattern, compiled once so later lookups do not recompile
     * it.
     */
    private class WildcardEntry {

        public int id;
        public String pattern;
        public Pattern compiledPattern;

        /**
         * Creates new instance, compiled regular expression.
         *
         * @param id Database key
         * @param pattern Regular expression to store
         */
        public WildcardEntry(final int id, final String pattern) {
            this.id = id;
            this.pattern = pattern;
            this.compiledPattern = null;
            // A pattern that fails to compile leaves compiledPattern null; the entry stays in the
            // cache but never matches.
            try {
                this.compiledPattern = Pattern.compile(this.pattern);
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }
        }

        /**
         * The whole SSID must match, not just part of it: "(Cafe.*)|(Hotel)" accepts "CafeNet" and
         * "Hotel" but not "MyCafe". A null SSID makes matcher throw, which is caught and treated
         * as no match.
         */
        public boolean matches(final String ssid) {
            try {
                if (this.compiledPattern == null || !this.compiledPattern.matcher(ssid).matches()) {
                    return false;
                }
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
                return false;
            }
            // Logging has its own try, so a logging failure cannot turn a match into false.
            try {
                Logger2.info(TAG, new Object[] {
                    String.format("found wildcard match for regEx  %s : %s", this.pattern, ssid) });
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }
            return true;
        }
    }

}
