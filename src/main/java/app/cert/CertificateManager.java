/*
 * Keeps an in-memory table of certificates, keyed by CertKey (issuedBy/issuedTo), that is restored
 * from one database. It also keeps a separate static list of certificates registered for install,
 * restored from a second database. The constructor opens both databases and calls initialize.
 * initialize fills certTable through restoreFromDb and addToTable, with each key's list sorted by
 * validity start, and replaces registeredCerts through restoreRegFromDb. Lookups (getValidCert,
 * getValidCertUname) go through findCertInList, which returns the first entry whose key matches
 * and whose validity period covers the current time. Registration (registerCertDirForInstall, then
 * registerCertFileForInstall per file) reads .cer/.crt files and skips those already installed or
 * registered. It names each new one uniquely with a counter kept in shared preferences and writes
 * it to the registration database. Instance methods that read or change the table or the list are
 * synchronized on the manager instance.
 */
package app.cert;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.ApplicationPrefs;
import app.device.state.Logger2;
import app.util.AppHelpers;


import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * registeredCerts is static, so it is shared by every instance, but initialize assigns it a new
 * list. Constructing another manager therefore replaces the list all instances see, while
 * synchronization only locks the individual instance.
 */
public class CertificateManager {

    /**************************************************************************
     * The static cert list contains all the registered certificates
     * It is not thread safe, and should only be modified using the
     * CertificateManager's synchronized methods
    **************************************************************************/
    public static LinkedList<CertificateHolder> registeredCerts = new LinkedList<>();

    /*************************************************************************
    * Certificate Table holds a list of certificates for every cert key
    * The points of entry to access this cert manager are the following
    * public methods:
    *      - registerCertDirForInstall
    *      - registerCertFileForInstall
    *      - getValidCert
    *************************************************************************/
    public Map<CertKey, LinkedList<CertificateHolder>> certTable = null;
    /**
     * Android context the constructor passes to ApplicationPrefs and to both database
     * constructors.
     */
    public Context context = null;
    /**
     * Only debugCertTablePrettyPrint checks this flag; it defaults to true, so table dumps are
     * logged unless it is cleared.
     */
    public boolean debug = true;
    /**
     * Used only as the initial capacity of the HashMap that restoreFromDb builds; the
     * constructor's empty table uses the HashMap default.
     */
    public int initialCapacity = 16;
    /**
     * Must be set before appendSuffix runs, because the counter that makes unames unique is stored
     * in settings.prefs.
     */
    public ApplicationPrefs settings = null;
    /**
     * The same schema version is passed to both databases and to CertDbVersionFactory, so entries
     * written by commitToDb match what the databases are opened with.
     */
    public final CertDbSchemaVersion dbVersion = CertDbSchemaVersion.VERSION_1;
    /**
     * Source for certTable: restoreFromDb queries it, and every row it returns goes through
     * addToTable.
     */
    public CertDatabase certDb = null;
    /**
     * Holds registered-for-install entries: registerCertFileForInstall writes to it through
     * commitToDb and restoreRegFromDb reads it back into registeredCerts.
     */
    public CertRegistrationDb registryDb = null;


    /*************************************
     * Insert the supplied certificate into
     * the database
     *************************************/
    public final synchronized void commitToDb(CertDatabase database,
                                         CertKey certKey,
                                         CertificateHolder cert) {
        // Precondition: certKey and cert must be non-null, since both are dereferenced below
        // before any check.
        final String myName = "commit(): ";
        logEntry(myName);
        CertificateHolder.logDebug("getBytes(): ", "Getting " + cert.certBytes.length + " bytes");
        // The -1L id argument is passed for every new row. A null result from the factory means
        // nothing is inserted, and the method returns silently without throwing.
        CertDbVersion dbVers =
                CertDbVersionFactory.create(
                        dbVersion,
                        -1L,
                        certKey.issuedBy,
                        certKey.issuedTo,
                        cert.uname,
                        cert.certBytes);

        if( null == dbVers) {
            String debugMessage = "Failed to generate a db entry";
            logExitMessage(myName, debugMessage);
            return;
        }

        String debugMessage = "Adding entry into DB";
        logMessage(myName, debugMessage);
        // An insert failure is logged and rethrown as a new RuntimeException carrying the message,
        // so callers such as registerCertFileForInstall stop before updating their in-memory list.
        try {
            database.insert(dbVers);
        } catch (RuntimeException ex) {
            String debugMessage2 = ex.getMessage();
            logExitMessage(myName, debugMessage2);
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }
        logExit(myName);
    }


    /***************************************************
     * Append a suffix to ensure that the provided
     * uname is not reused.
     ***************************************************/
    public final synchronized String appendSuffix(String certNick) {
        final String myName = "appendSuffix(): ";
        logEntry(myName);
        String myUname = null;

        // The counter is read, incremented and committed before the name is built. Every call
        // therefore consumes a number even if the caller later fails, and numbers are not reused
        // across restarts.
        SharedPreferences.Editor prefsEditor = settings.prefs.edit();

        // With nothing stored the default 0 gives 1. If 4 is stored, 5 is written back and a nick
        // of "root" becomes "root_i5".
        long tempSuffix = settings.prefs.getLong("8021x_cert_suffix", 0L) + 1L;
        prefsEditor.putLong("8021x_cert_suffix", tempSuffix);
        // commit() writes synchronously, so the new counter value is persisted before the uname is
        // returned.
        prefsEditor.commit();
        String debugMessage = "Current suffix: " + tempSuffix;
        logMessage(myName, debugMessage);

        myUname = certNick + "_i" + tempSuffix;
        debugMessage = "Uname: " + myUname;
        logExitMessage(myName, debugMessage);

        return myUname;
    }


    /**************************************************************************
     * Gets a valid certificate Unique nAME
     **************************************************************************/
    public synchronized String getValidCertUname(CertKey certKey) {
        final String myName = "getValidCertUname(): ";
        logEntry(myName);
        String myUname = null;
        String debugMessage = "";

        // Unlike the table lookups below, a null key is rejected here, because HashMap would
        // accept null and simply find no entry.
        if(null == certKey) {
            debugMessage = "Key is null";
            logExitMessage(myName, debugMessage);
            return null;
        }
        debugCertTablePrettyPrint(certTable);

        if(null == certTable.get(certKey) ) {
            // Key doesn't exist
            debugMessage = "Key not found: "+ certKey;
            logExitMessage(myName, debugMessage);
            return null;
        }

        // A key whose list has become empty is pruned from certTable here, so the next lookup for
        // it takes the "Key not found" path instead.
        if(true == certTable.get(certKey).isEmpty()) {
            // There are no certificates installed for this key
            debugMessage = "List is empty. Removing key";
            logExitMessage(myName, debugMessage);
            certTable.remove(certKey);
            return null;
        }

        // findCertInList returns the earliest-starting currently valid cert, because addToTable
        // keeps each list sorted by valid-from. If every cert under the key is expired or not yet
        // valid, the result stays null.
        CertificateHolder certHolder = findCertInList(certKey,
                                                     certTable.get(certKey));
        if(null != certHolder) {
            myUname = "keystore://CACERT_" + certHolder.uname;
        }
        debugCertTablePrettyPrint(certTable);

        // This substitute text is only for the log line; the method still returns null when
        // nothing matched.
        String tempUname = (null != myUname ? myUname : "NULL. NO MATCH FOUND!");
        debugMessage ="Exit: Uname = " + tempUname;
        logExitMessage(myName, debugMessage);
        return myUname;
    }


    /**************************************************************************
     * Install the supplied cert file
     * If it is not installed or registered yet, give it a unique uname,
     * commit it to the registration db and add it to the registered list
     **************************************************************************/
    public synchronized boolean registerCertFileForInstall(File certFile) {
        final String myName = "registerCertFileForInstall(): ";
        logEntry(myName);

        // Returns false for null, for unreadable files and for files that cannot be parsed. It
        // returns true both when a new registration succeeds and when the cert is already
        // installed or registered.
        if(null == certFile) {
            String debugMessage = "File is null";
            logExitMessage(myName, debugMessage);
            return false;
        }

        String debugMessage = "Registering file: " + certFile;
        logMessage(myName, debugMessage);
        final CertificateHolder addCert;
        try {
            // getCert throws IOException for a name not ending in ".cer" or ".crt", and returns
            // null when the contents cannot be turned into a certificate; both cases end in false
            // here.
            addCert = CertificateManager.getCert(certFile);
        } catch(IOException ex) {
            debugMessage = ex.getMessage();
            logExitMessage(myName, debugMessage);
            return false;
        }

        if(null == addCert) {
            debugMessage = "Unable to create cert. File: " + certFile;
            logExitMessage(myName, debugMessage);
            return false;
        }

        /**********************************************************************
        * If the cert is installed already we return true
        **********************************************************************/
        boolean match = findMatch(addCert,
                                  certTable.get(addCert.getCertKey()));
        // certTable.get returns null for an unknown key, and findMatch then returns false, so a
        // cert under a new key always moves on to the registration checks.
        if(true == match) {
            debugMessage = "Cert is already installed. File: " + certFile;
            logExitMessage(myName, debugMessage);
            return true;
        }

        /******************************************
        * If already in the list, do not add it,
        * but return true
        ******************************************/
        for(CertificateHolder cert : registeredCerts) {
            // Duplicates are detected with CertificateHolder.equals, the same comparison findMatch
            // uses for the installed table.
            if( true == addCert.equals(cert)) {
                debugMessage = "Already registered file: " + certFile;
                logExitMessage(myName, debugMessage);
                return true;
            }
        }

        // Generate a suffix to make the name of the certificate unique
        String uNameWithSuffix = appendSuffix(addCert.prefix);
        // The uname is set before commitToDb, so the database row and the in-memory holder carry
        // the same suffixed name.
        addCert.setUname(uNameWithSuffix);

        // If this insert throws, the exception leaves the method and the cert is not added to
        // registeredCerts, although appendSuffix has already advanced the counter.
        commitToDb(registryDb, addCert.getCertKey(), addCert);

        logExit(myName);
        return registeredCerts.add(addCert);
    }


    /**************************************************************************
    * Restore registered certificates from the registration database into
    * an in memory list
    **************************************************************************/
    public final synchronized LinkedList<CertificateHolder> restoreRegFromDb() {
        // An empty list, not null, is returned when the database is empty, so initialize always
        // leaves registeredCerts non-null.
        LinkedList<CertificateHolder> myList = new LinkedList<>();
        final String myName = "restoreRegFromDb(): ";
        logEntry(myName);

        ArrayList<CertDbVersion> dbList = registryDb.query();
        if(true == dbList.isEmpty()) {
            String debugMessage = "Nothing returned from db";
            logExitMessage(myName, debugMessage);
            return myList;
        }

        // Iterate through the list and regenerate the in memory cert object
        for(CertDbVersion dbElement : dbList) {
            byte[] certArray = dbElement.getCert();
            CertificateHolder addCert = null;
            String debugMessage = "";
            final String name = "getCert(byte[]): ";
            logEntry(name);

            // Rows with null bytes and rows whose bytes fail to parse are logged and skipped, so
            // one bad row does not stop the restore.
            if(certArray != null) {
                try {
                    addCert = new CertificateHolder(certArray);
                    debugMessage = "Was able to instantiate cert";
                    logMessage(name, debugMessage);
                    logExit(name);
                } catch (RuntimeException ex) {
                    debugMessage = ex.getMessage();
                    logMessage(name, debugMessage);
                    ex.printStackTrace();
                    debugMessage = "Unable to instantiate cert";
                    logExitMessage(name, debugMessage);
                }
            } else {
                debugMessage = "Array is null";
                logExitMessage(name, debugMessage);
            }

            if(null == addCert) {
                continue;
            }

            debugMessage = "Adding db entry: " + dbElement;
            logMessage(myName, debugMessage);
            // The stored uname replaces whatever name the holder got from its bytes, keeping the
            // suffixed name assigned at registration time.
            addCert.setUname(dbElement.getUname());
            // No duplicate check is made here, so identical rows in the registration database
            // become separate list entries.
            if(false == myList.add(addCert)) {
                // Failed to add for some reason
                debugMessage = "Unable to add entry";
                logMessage(myName, debugMessage);
            }
        }
        logExit(myName);
        return myList;
    }


    /**************************************************************************
    * Lookup the matching certificate in the list provided and if found and valid,
    * return the first matching entry
    **************************************************************************/
    public final synchronized CertificateHolder findCertInList(CertKey certKey,
                                                         LinkedList<CertificateHolder> list) {
        final String myName = "findCert(): ";
        logEntry(myName);
        CertificateHolder entry = null;

        // Returns null for a null list, a null key, or when no element both matches the key and is
        // currently valid.
        if( (null == list) || ( null == certKey)) {
            String debugMessage = (null == list ? "Exit: List is null" :
                                                  "Exit: Key is null");
            logExitMessage(myName, debugMessage);
            return null;
        }

        ListIterator iter = list.listIterator();
        while( iter.hasNext()) {
            CertificateHolder certElement = (CertificateHolder)iter.next();
            // Make sure we have a match on key
            if( false == certElement.match(certKey)) {
                continue;
            }
            // Check for cert validity
            final String validityName = "checkValidity(): ";
            CertificateHolder.CertValidity validity;
            CertificateHolder.logEntry(validityName);
            try {
                // checkValidity compares the current time with the certificate's validity period
                // and signals an expired or not-yet-valid cert by throwing. For a list A
                // (expired), B (valid), C (not yet valid), A and C are skipped and B is returned.
                certElement.certificate.checkValidity();
                CertificateHolder.logExitMessage(validityName, "Cert valid");
                validity = CertificateHolder.CertValidity.CERT_VALID;
            } catch (CertificateExpiredException ex) {
                CertificateHolder.logExitMessage(validityName, "Cert expired");
                validity = CertificateHolder.CertValidity.CERT_EXPIRED;
            } catch (CertificateNotYetValidException ex) {
                CertificateHolder.logExitMessage(validityName, "Cert not valid yet");
                validity = CertificateHolder.CertValidity.CERT_NOT_YET_VALID;
            }
            if(CertificateHolder.CertValidity.CERT_VALID == validity) {
                // Found a valid match in the list
                String debugMessage = "Found entry: " + certElement.toString();
                logMessage(myName, debugMessage);
                entry = certElement;
                break;
            }
        } // End while

        logExit(myName);
        return entry;
    }


  /**************************************************************************
   * Constructor
   **************************************************************************/
    public CertificateManager(Context thisContext) {
        final String myName = "CertificateManager(): ";
        logEntry(myName);
        // The order matters: context, an empty certTable, settings and both databases must exist
        // before initialize, which queries the databases and may keep this empty table.
        context = thisContext;
        // If the cert database is empty, restoreFromDb returns null and initialize keeps this map,
        // so certTable is never null after construction.
        certTable = new HashMap<>();
        settings = ApplicationPrefs.getInstance(thisContext);

        // Any RuntimeException from parsing a stored cert in addToTable propagates out of
        // initialize and therefore out of this constructor.
        certDb = new CertDatabase(context, dbVersion);
        registryDb =  new CertRegistrationDb(context, dbVersion);

        // Restore the certificates from the db
        initialize();

        logExit(myName);
    }


    /**************************************************************************
    * Standard methods to wrap logging functionality
    **************************************************************************/
    public static void logEntry(String myName) {
        String header = "Entry";
        Logger2.debug("OM.CertificateManager",
                      AppHelpers.concatStrings(myName, header));
    }

    /**
     * All four log helpers write at debug level under the same "OM.CertificateManager" tag, with
     * the caller's name in front of the text.
     */
    public static void logMessage(String myName, String message) {
        Logger2.debug("OM.CertificateManager",
                      AppHelpers.concatStrings(myName, message));
    }

    public static void logExit(String myName) {
        String header = "Exit";
        Logger2.debug("OM.CertificateManager",
                      AppHelpers.concatStrings(myName, header));
    }

    /**
     * Produces "<name>Exit: <message>", for example "getValidCert(): Exit: Key is null".
     */
    public static void logExitMessage(String myName, String message) {
        String header = "Exit: ";
        Logger2.debug("OM.CertificateManager",
                      AppHelpers.concatThreeStrings(myName, header, message));
    }


    /**************************************************************************
    * Create a certificate holder from a .cer or .crt file
    **************************************************************************/
    public static CertificateHolder getCert(File certFile) throws IOException {

        final String myName = "getCert(File): ";
        logEntry(myName);
        CertificateHolder addCert = null;
        String debugMessage = "";


        // A null file is not an error here: it is logged and null is returned, while a wrong
        // suffix throws IOException.
        if(null != certFile) {
            String filename = certFile.getName();
            // The suffix check is case-sensitive, so "root.CER" is rejected, matching the same
            // check in CertFileFilter.
            if(!filename.endsWith(".cer") && !filename.endsWith(".crt")) {
                throw new IOException("Invalid cert filename suffix");
            }

            try {
                addCert = new CertificateHolder(certFile);
                debugMessage = "Was able to instantiate cert: " + certFile;
                logMessage(myName, debugMessage);
            } catch (RuntimeException ex) {
                debugMessage = ex.getMessage();
                logMessage(myName, debugMessage);
                ex.printStackTrace();
                debugMessage = "Unable to instantiate cert: " + certFile;
                logExitMessage(myName, debugMessage);
                return null;
            }
            logExit(myName);
        } else {
            debugMessage = "File is null";
            logExitMessage(myName, debugMessage);
        }

        return addCert;
    }


    /********************************************************************
    * Get the cert key of the certificate in the given file
    ********************************************************************/
    public static CertKey getKey(File certFile) throws IOException {
        // Three outcomes: IOException is rethrown for a bad filename suffix, null is returned for
        // a null or unparseable file, otherwise the parsed cert's key.
        CertificateHolder cert = null;
        String debugMessage = "";
        String myName = "getKey(): ";
        logEntry(myName);

        try {
            cert = getCert(certFile);
        } catch (IOException ex) {
            debugMessage = ex.getMessage();
            logExitMessage(myName, debugMessage);
            throw ex;
        }

        if(null == cert) {
            debugMessage = "Unable to generate cert from file";
            logExitMessage(myName, debugMessage);
            return null;
        }

        debugMessage = "Found valid key for: " + certFile;
        logMessage(myName, debugMessage);

        CertKey myKey = cert.getCertKey();
        debugMessage = "Returned key: " + myKey;
        logExitMessage(myName, debugMessage);
        return myKey;
    }


     /**************************************************************************
     * Initialize the cert table and the registered list from the databases
     **************************************************************************/
     public final synchronized void initialize() {
         final String myName = "initialize(): ";
         logEntry(myName);
         // Restore certificate table from db
         Map<CertKey, LinkedList<CertificateHolder>> table = restoreFromDb();

         // A null table means the cert database had no rows, so the current certTable, the empty
         // map set by the constructor, is kept instead.
         if(null != table) {
             certTable = table;
             debugCertTablePrettyPrint(certTable);
         }

         // registeredCerts is replaced outright, not merged, so entries held only in memory by an
         // earlier instance are dropped.
         registeredCerts = restoreRegFromDb();
         logExit(myName);
     }


    /**************************************************************************
    * Do a nice print of a given list
    **************************************************************************/
    public final synchronized void debugListPrettyPrint(LinkedList<CertificateHolder> list) {
        // Unlike debugCertTablePrettyPrint this method does not check debug, so it logs whenever
        // it is called; count numbers entries from 0.
        int count = 0;

        if(null == list) {
            return;
        }

        ListIterator iter = list.listIterator();
        while(iter.hasNext()) {
            String element = ((CertificateHolder) iter.next()).toString();
            String myName = "debugListPrettyPrint(): ";
            String debugMessage = "Certificate " + count + "\n";
            logMessage(myName, debugMessage);
            logMessage(myName, element);
            debugMessage = "\n*****************************\n";
            logMessage(myName, debugMessage);
            count++;
        }
    }


    /**************************************************************************
    * Do a nice  Pretty Print of the whole certTable
    * Hence iterate through keys and lists
    **************************************************************************/
    public final synchronized void debugCertTablePrettyPrint(Map<CertKey, LinkedList<CertificateHolder>> table) {
        // The table must be non-null when debug is true; callers pass certTable, which the
        // constructor makes non-null, or a freshly built map.
        if(false == debug) {
            return;
        }
        String myName = "debugCertTablePrettyPrint(): ";
        String debugMessage;
        // Iterate through the Key->List pairs and print them
        for (Map.Entry<CertKey, LinkedList<CertificateHolder>> entry : table.entrySet()) {
            debugMessage = "- - - - - - - - - - - - - - -";
            logMessage(myName, debugMessage);
            CertKey element = entry.getKey();
            String elementStr = element.toString();
            logMessage(myName, elementStr);
            debugMessage = "-----------------------------";
            logMessage(myName, debugMessage);
            debugListPrettyPrint(entry.getValue());
        }
    }


   /**************************************************************************
    * This method can detect if the new certificate is already
    * in the given list
    **************************************************************************/
    public final synchronized boolean findMatch(CertificateHolder cert,
                                           LinkedList<CertificateHolder> list) {
        final String myName = "findMatch(): ";
        logEntry(myName);
        // Returns false for a null list or cert, including a key missing from the table, so
        // callers treat that as "not present".
        boolean found = false;

        /*********************************
         * Compare certificate
        | Return success if found
        **********************************/
        if( (null == list) || (null == cert)) {
            String debugMessage = (null == list ? "Exit: List is null" :
                                                  "Exit: Cert is null");
            logExitMessage(myName, debugMessage);
            return false;
        }

        ListIterator iter = list.listIterator();
        String debugMessage = "List length: " + list.size();
        logMessage(myName, debugMessage);
        while( iter.hasNext()) {
            CertificateHolder certElement = (CertificateHolder)iter.next();
            // Comparison uses CertificateHolder.equals, and the loop stops at the first equal
            // element.
            if( true == certElement.equals(cert)){
                found = true;
                debugMessage = "Found matching certificate";
                logMessage(myName, debugMessage);
                break;
            }
        }
        logExit(myName);
        return found;
    }


    /**************************************************************************
    * Add to the table the certificate of a given db element
    **************************************************************************/
    public final synchronized boolean addToTable(Map<CertKey, LinkedList<CertificateHolder>> table,
                                            CertDbVersion dbElement) {
        String myName = "add(Map, Certificate): ";
        logEntry(myName);

        // Sanity check
        if( (null == table) || (null == dbElement) ) {
            String debugMessage = (null == table ? "Exit: Table is null" :
                                                     "Exit: dbElement is null");
            logExitMessage(myName, debugMessage);
            return false;
        }

        CertificateHolder cert;
        // A parse failure is logged and rethrown, which ends restoreFromDb's loop, unlike
        // restoreRegFromDb, which skips bad rows.
        try {
            byte[] certBytes = dbElement.getCert();
            cert = new CertificateHolder(certBytes);
        } catch (RuntimeException e) {
            String debugMessage = e.getMessage();
            logExitMessage(myName, debugMessage);
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        CertKey key = cert.getCertKey();
        String debugMessage = "";

        debugCertTablePrettyPrint(table);

        // If there is no list for this key yet, add an empty one.
        // Else check that this cert isn't in the list already
        if(false == table.containsKey(key)) {
            // Add the key to the table
            if(false == debug) {
                debugMessage = "Adding list for Issued by/to: " + key.toString();
                logMessage(myName, debugMessage);
            }
            table.put(key, new LinkedList<CertificateHolder>());
        } else { // There is a list for this key, so we need to look if cert exists
            // A cert already in the list counts as success without being added again, so duplicate
            // database rows collapse to one entry.
            boolean match = findMatch(cert, table.get(key));
            if(true == match) {
                // Certificate was found already in list, so we return success
                debugMessage = "Cert is already registered";
                logExitMessage(myName, debugMessage);
                return true;
            }
        }

        // The uname comes from the database row and is set only for a cert that will actually be
        // added.
        cert.setUname(dbElement.getUname());

        // If new certificate, we add it to the table
        if(true != table.get(key).add(cert)) {
            return false;
        }
            if(false == debug) {
                debugMessage = "Adding to key: "+ key.toString();
                logMessage(myName, debugMessage);
                debugMessage = "Adding cert: " + cert.toString();
                logMessage(myName, debugMessage);
            }

            // Sort the list by validity start
            Collections.sort(table.get(key),
                                             new CertValidFromComparator(this));

            debugCertTablePrettyPrint(table);
        logExit(myName);
        return true;
    }


    /**************************************************************************
    * Restore the in memory certificate table from the database entries
    **************************************************************************/
    public final synchronized Map<CertKey, LinkedList<CertificateHolder>> restoreFromDb() {
        Map<CertKey, LinkedList<CertificateHolder>> table = null;
        final String myName = "restoreFromDb(): ";
        logEntry(myName);

        ArrayList<CertDbVersion> dbList = certDb.query();
        // Returns null, not an empty map, when there are no rows; initialize relies on this to
        // keep its existing table.
        if(true == dbList.isEmpty()) {
            String debugMessage = "Nothing returned from db";
            logExitMessage(myName, debugMessage);
            return null;
        }

        table = new HashMap<>(initialCapacity);

        // Iterate through the list and add each element to the table
        for(CertDbVersion dbElement : dbList) {
            String debugMessage = "Adding db entry: " + dbElement;
            logMessage(myName, debugMessage);
            // A false return is only logged and the loop moves on; an exception from addToTable
            // ends the whole restore.
            if(false == addToTable(table, dbElement)) {
                // Failed to add for some reason
                debugMessage = "Unable to add entry";
                logMessage(myName, debugMessage);
            }
        }

        logExit(myName);
        return table;
    }


    /**************************************************************************
    * Pass the key to this method and you will get a valid cert back if
    * one was found
    **************************************************************************/
    public synchronized CertificateHolder getValidCert(CertKey certKey) {
        final String myName = "getValidCert(): ";
        logEntry(myName);

        // Lookup key and return the first valid cert in its list

        if(null == certKey) {
            String debugMessage = "Key is null";
            logExitMessage(myName, debugMessage);
            return null;
        }
        debugCertTablePrettyPrint(certTable);

        // Same lookup and pruning as getValidCertUname, but this returns the holder itself, or
        // null when no cert under the key is currently valid.
        if(null == certTable.get(certKey) ) {
            // Key doesn't exist
            String debugMessage = "Key not found: "+ certKey;
            logExitMessage(myName, debugMessage);
            return null;
        }


        // An empty list is removed from the table before returning null, so the key will then be
        // reported as not found.
        if(true == certTable.get(certKey).isEmpty()) {
            // There are no certificates installed for this key
            String debugMessage = "List is empty. Removing key";
            logExitMessage(myName, debugMessage);
            certTable.remove(certKey);
            return null;
        }

        // The earliest-starting cert whose validity covers the current time is returned, because
        // the list is sorted by valid-from.
        return findCertInList(certKey, certTable.get(certKey));
    }


    /**************************************************************************
    * Register all .cer and .crt files of the given directory for install.
    * If the path is not a directory, it is registered as a single file
    **************************************************************************/
    public synchronized boolean registerCertDirForInstall(File certFile) {

        final String myName = "registerCertDirForInstall(): ";
        logEntry(myName);

        if(null == certFile) {
            String debugMessage = "Directory is null";
            logExitMessage(myName, debugMessage);
            return false;
        }

        // A path that is not a directory, including a regular file or one that does not exist, is
        // passed on to registerCertFileForInstall.
        if(false == certFile.isDirectory()) {
            String debugMessage = "Not a directory. Try installing as a file";
            logExitMessage(myName, debugMessage);
            return registerCertFileForInstall(certFile);
        }

        // Construct the list of certs
        String[] files = certFile.list(new CertFileFilter(this));

        // File.list returns null when the directory cannot be read. A readable directory with no
        // .cer/.crt files gives an empty array, so the loop does nothing and true is returned.
        if(null == files) {
            String debugMessage = "No files in directory";
            logExitMessage(myName, debugMessage);
            return false;
        }

        // Now we loop through the names, construct each file and register it
        for(int i = 0; i < files.length; i++) {

            // The path is rebuilt by joining the directory and the name with "/".
            File file = new File(certFile + "/" +  files[i]);
            // The loop stops at the first failing file and returns false, while files registered
            // before it stay registered and committed to the database.
            if(false == registerCertFileForInstall(file)) {
               String debugMessage1 = "Failed to register file: " + file;
               logExitMessage(myName, debugMessage1);
               return false;
            }
        }

        String debugMessage1 = "Registered files in: " + certFile;
        logExitMessage(myName, debugMessage1);
        return true;
    }
}
