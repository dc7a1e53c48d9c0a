/*
 * Static logging facade that sends each message to logcat and also writes it as one JSON object
 * per line to a pair of rotating files in the app's private LOG directory. createInstance must run
 * first: it passes the Context on to other helpers, makes the more recently modified file of each
 * pair current, and opens an appending writer on it, opening the troubleshoot pair only when
 * asked. log and logTS build entries with buildJsonEntry and then call the matching rotate method,
 * which switches to the other file of the pair once the current one passes its size limit.
 * createTempLogFiles and createTempTSLogFiles rename both files of a pair to temp names and
 * restart on a fresh pair. Writers, files and counters are shared static state, and most paths
 * change them under the class lock.
 */
package app.device.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.sqm2.ClientUtil;
import logging.connection.ConnectionLogger;
import app.permission.PermissionManager;
import app.demeter.RecordUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Logger2
{
    /**
     * Set by createInstance; openLogFiles and both temp-file methods call getDir on it, so they
     * need createInstance to have run.
     */
    public static Context appContext;

    /**
     * Each pair alternates between its two names on rotation, and the temp names are where the
     * createTemp methods move a pair.
     */
    public static String         smartLog1Name    = "smartlog1.json";
    public static String         smartLog2Name    = "smartlog2.json";
    public static String         tempLog1Name     = "temp_log1.json";
    public static String         tempLog2Name     = "temp_log2.json";
    public static String         tempTsLog1Name   = "temp_ts_log1.json";
    public static String         tempTsLog2Name   = "temp_ts_log2.json";

    public static String         troubleshoot1Name = "troubleshoot1.json";
    public static String         troubleshoot2Name = "troubleshoot2.json";

    /**
     * Counts main-log lines since the last reset; rotation is only checked when it reaches a
     * multiple of 100.
     */
    public static int lineCount = 0;
    /**
     * Lowest Android priority isLoggable accepts; with the DEBUG default, VERBOSE calls are
     * dropped.
     */
    public static int logLevel    = Log.DEBUG;
    /**
     * While null, log still prints to logcat but writes no file entry.
     */
    public static PrintWriter logWriter = null;
    /**
     * Stays null unless createInstance was asked for troubleshooting or createTempTSLogFiles ran,
     * and logTS does nothing while it is null.
     */
    public static PrintWriter troubleshootWriter = null;

    /**
     * Current and other swap on rotation, and the writer always targets the current file of its
     * pair.
     */
    public static CopyableFile currentLogFile;
    public static CopyableFile otherLogFile;
    public static CopyableFile currentTsLogFile;
    public static CopyableFile otherTsLogFile;
    //For text to speech
     public static TextToSpeech textToSpeech;

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

    /**
     * Separate line counter for the troubleshoot pair, reset by createTempTSLogFiles.
     */
    public static int tsLineCount = 0;
    public static void createInstance(Context c, boolean isTroubleshoot) {
        // Other helpers receive the same Context here, so they can only log after this call.
        appContext = c;
        ConnectionLogger.context = c;
        // Add context to RecordUtils
        RecordUtils.appContext = c;
        RecordUtils.serviceContext = c;
        ClientUtil.logContext = c;
        ClientUtil.logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        CopyableFile log1, log2;
        File dir = c.getDir("LOG", Context.MODE_PRIVATE);
        /* Create our two logfile objects */
        log1 = new CopyableFile(dir+ "/" + smartLog1Name);
        log2 = new CopyableFile(dir+ "/" + smartLog2Name);

        try {
            // File.lastModified gives 0 for a missing file, so on a first run both are 0 and the
            // tie goes to smartlog1; after that the file written most recently stays current.
            if (log1.lastModified() >= log2.lastModified()) {
                currentLogFile = log1;
                otherLogFile = log2;
            } else {
                currentLogFile = log2;
                otherLogFile = log1;
            }
            // Append mode lets a restart continue the same file instead of truncating it.
            logWriter = new PrintWriter(new FileWriter(currentLogFile, true));

        } catch (Exception e) {
            Log.e("OM.Log", "Error opening log file " + e.getMessage());
        }
        try {
            // Cleanup has its own try so that a failure there does not affect the writer that was
            // already opened.
            deleteOldLogs(c);
        } catch (Exception e) {
            Log.e("OM.Log", "Error deleting old log files " + e.getMessage());
        }

        if(isTroubleshoot)
        {
            CopyableFile log3, log4;
            File tsDir = c.getDir("LOG", Context.MODE_PRIVATE);
            /* Create our two logfile objects */
            log3 = new CopyableFile(tsDir + "/" + troubleshoot1Name);
            log4 = new CopyableFile(tsDir + "/" + troubleshoot2Name);

            try {
                if (log3.lastModified() >= log4.lastModified()) {
                    currentTsLogFile = log3;
                    otherTsLogFile = log4;
                } else {
                    currentTsLogFile = log4;
                    otherTsLogFile = log3;
                }
                troubleshootWriter = new PrintWriter(new FileWriter(currentTsLogFile, true));
            } catch (Exception e) {
                // e goes through log, so this error reaches the main file if logWriter opened
                // above.
                e("OM.Log", "Error opening troubleshoot log file " + e.getMessage());
            }

        }
    }

    /**
     * Deletes a fixed list of files in the LOG directory once, gated by the old_logs_deleted
     * preference, and on every call deletes two zip files from external storage when write
     * permission is granted.
     */
    public static void deleteOldLogs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("old_logs_deleted", false))
        {
            String loggingFolder;
            loggingFolder = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
            deleteLogFile(loggingFolder + File.separator + "om1.txt");
            deleteLogFile(loggingFolder + File.separator + "om2.txt");
            deleteLogFile(loggingFolder + File.separator + "ds1.txt");
            deleteLogFile(loggingFolder + File.separator + "ds2.txt");
            deleteLogFile(loggingFolder + File.separator + "troubleshoot1.LOG");
            deleteLogFile(loggingFolder + File.separator + "troubleshoot2.LOG");
            deleteLogFile(loggingFolder + File.separator + "ConnectionInfo");
            deleteLogFile(loggingFolder + File.separator + "OMDiagnostic.xml");
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is set after the delete attempts, so the list is processed only once until
            // the preference is cleared; commit writes it synchronously.
            editor.putBoolean("old_logs_deleted", true);
            editor.commit();

        }

        // check for the write permission is sufficient. Write implies read.
        boolean hasSDCardPermission = ContextCompat.checkSelfPermission(
                PermissionManager.getInstance(context).context,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if(hasSDCardPermission) {

            String sdcardLoggingFolder;
            sdcardLoggingFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
            try {
                // delete old files on sdcard
                new CopyableFile(sdcardLoggingFolder + File.separator + "Logs.zip").delete();
                new CopyableFile(sdcardLoggingFolder + File.separator + "OM.zip").delete();
            } catch (Exception e) {
                e("OM.Log", e.getMessage());
            }
        }
    }

    /**
     * Deletes only files that exist and logs any exception instead of passing it to the caller.
     */
    public static void deleteLogFile(String filename) {
        try {
            CopyableFile f = new CopyableFile(filename);
            if (f.exists()){
                f.delete();
            }
        } catch (Exception e) {
            e("OM.Log", e.getMessage());
        }
    }

    public static synchronized void createTempLogFiles() {
        // Flushing first puts buffered lines into the file before it is renamed away.
        if(null!=logWriter)
            logWriter.flush();
        String loggingFolder;
        loggingFolder = appContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        // Both files move to temp names, and openLogFiles then makes smartlog1 current whatever
        // its age.
        moveLogFile(loggingFolder, smartLog1Name, tempLog1Name );
        moveLogFile(loggingFolder, smartLog2Name, tempLog2Name );
        /* restart the line count for the new current file */
        lineCount= 0;
        openLogFiles();
    }

    /**
     * Same rename-and-restart as createTempLogFiles for the troubleshoot pair, but this method is
     * not synchronized and it always opens a writer, even when troubleshooting was never enabled.
     */
    public static void createTempTSLogFiles() {
        if(null!=troubleshootWriter)
            troubleshootWriter.flush();
        String loggingFolder;
        loggingFolder = appContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        moveLogFile(loggingFolder, troubleshoot1Name, tempTsLog1Name );
        moveLogFile(loggingFolder, troubleshoot2Name, tempTsLog2Name );
        /* restart the line count for the new current file */
        tsLineCount= 0;
        loggingFolder = appContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        // After the move, troubleshoot1 is always the current file.
        currentTsLogFile = new CopyableFile(loggingFolder + File.separator + troubleshoot1Name);
        otherTsLogFile = new CopyableFile(loggingFolder +  File.separator + troubleshoot2Name );
        try {
            troubleshootWriter = new PrintWriter(new FileWriter(currentTsLogFile,true));
        }
        catch (IOException e) {
            e("OM.Log", e.getMessage());
        }
    }

    public static void moveLogFile(String filePath, String oldName, String newName)
    {
        File oldFile = new File(filePath + File.separator + oldName );
        if (oldFile.exists()){
            File newFile = new File(filePath + File.separator + newName);
            // If renameTo succeeds the old name no longer exists and the delete has no effect; if
            // it fails, the delete still removes the file under its old name.
            oldFile.renameTo(newFile);
            oldFile.delete();
        }
    }

    /** Flushes every 100 lines and switches to the other log file
     *  once the current one is larger than 2,000,000 bytes.
     */
    public static synchronized void rotateLogIfNeeded() throws IOException {
        lineCount++;
        if (lineCount % 100 != 0)
            return;
        logWriter.flush();
        if (currentLogFile.length() <= 2000000L)
            return;
        logWriter.close();
        // Swap the current and the other log file.
        CopyableFile d = currentLogFile;
        currentLogFile = otherLogFile;
        otherLogFile = d;
        // Start the new current file empty.
        logWriter = new PrintWriter(new FileWriter(currentLogFile, false));
    }

    /**
     * Same scheme as rotateLogIfNeeded with its own counter and a 1,000,000-byte limit; it is not
     * synchronized itself but is called from the synchronized logTS.
     */
    public static void rotateTsLogIfNeeded() throws IOException {
        tsLineCount++;
        if (tsLineCount % 100 != 0)
            return;
        troubleshootWriter.flush();
        if (currentTsLogFile.length() <= 1000000L)
            return;
        troubleshootWriter.close();
        // Swap the current and the other log file.
        CopyableFile d = currentTsLogFile;
        currentTsLogFile = otherTsLogFile;
        otherTsLogFile = d;
        // Start the new current file empty.
        troubleshootWriter = new PrintWriter(new FileWriter(currentTsLogFile, false));
    }


    /**
     * The one-letter methods pass an empty thread tag to the varargs log, and the long names below
     * just call them.
     */
    static public void v(String tag, Object... msg) {
        log(Log.VERBOSE, tag, "", msg);
    }

    static public void d(String tag, Object... msg) {
        log(Log.DEBUG, tag, "", msg);
    }

    static public void i(String tag, Object... msg) {
        log(Log.INFO, tag, "", msg);
    }

    static public void w(String tag, Object... msg) {
        log(Log.WARN, tag, "", msg);
    }
    static public void e(String tag, Object... msg) {
        log(Log.ERROR, tag, "", msg);
    }

    static public void verbose(String tag, Object... msg) {
        v(tag, msg);
    }

    static public void debug(String tag, Object... msg) {
        d(tag, msg);
    }

    static public void info(String tag, Object... msg) {
        i(tag, msg);
    }

    static public void warn(String tag, Object... msg) {
        w(tag, msg);
    }

    static public void error(String tag, Object... msg) {
        e(tag, msg);
    }

    public static void logEx(int identifier, String tag, Object... msg) {
        // The message is joined here and then joined again inside log, which adds another trailing
        // space: ("a", "b") becomes "a b " and then "a b  ".
        log(identifier, tag, "", getConcatenatedString(msg));
    }

    /* Same as log, with a flag whether to also write to the regular log, and an indicator string
     * also
     */
    static public synchronized void logTS(int identifier, boolean debugLog, String tag, String indicator, String log) {
        // Passes flag 0, so the entry gets no f field.
        logTS(identifier, debugLog, tag, indicator, log, 0);
    }

    static public synchronized void logTS(int identifier, boolean debugLog, String tag, String indicator, String log, int icf) {
        try {
            // With debugLog set the text also goes to the main log, so logcat shows it twice when
            // the troubleshoot writer is open.
            if (debugLog)
                log(identifier, tag, "", log);
            // Nothing is printed, not even to logcat, while troubleshootWriter is null.
            if (isLoggable(identifier) && null!= troubleshootWriter) {
                if (log == null) {
                    log = "";
                }
                Log.println(identifier, tag, log);
                JSONObject  msg = buildJsonEntry(identifier, tag, log, indicator, new Date(),icf);

                if(null != troubleshootWriter)
                {
                    // Troubleshoot entries end with a comma, unlike the bare lines in the main
                    // log.
                    troubleshootWriter.println(msg.toString()+ ",");
                    rotateTsLogIfNeeded();
                }
            }
        } catch (Exception ex) {
            Log.println(identifier, "OM", tag + "(" + Thread.currentThread().getId()
                    + ") log exception " + ex.getMessage());
        }
    }


    /**
     * Joins items with a space after each and writes null items as <null>: ("a", null, 3) gives "a
     * <null> 3 ", a null array gives "<null> ", and no arguments give an empty string.
     */
    public static String getConcatenatedString(Object... msg)
    {
        StringBuilder logStr = new StringBuilder();
        if (msg != null) {
            for (Object o : msg) {
                if (null != o) {
                    logStr.append(o);
                } else {
                    logStr.append("<null>");
                }
                logStr.append(" ");
            }
        } else {
            logStr.append("<null>");
            logStr.append(" ");
        }
        return logStr.toString();
    }

    public static void logFiltered(int identifier, String tag, Object... msg) {
        String dataStr = getConcatenatedString(msg);
        String s = AppUtils.getLogFilteredString(dataStr, identifier);
        // A String followed by an int matches the five-argument log, so the entry is written at
        // INFO and identifier becomes iFlag; buildJsonEntry only adds a flag letter for 1, 2 and
        // 3.
        log(Log.INFO, tag, "", s, identifier);
    }
    public static synchronized void log(int identifier, String tag, String threadTag, Object... msg) {
        // The level is checked before joining, so dropped messages cost no string building.
        if (!isLoggable(identifier))
            return;
        String logStr = getConcatenatedString(msg);
        log(identifier, tag, threadTag, logStr, 0); //No special flag
    }

    public static String getStackTraceString(Exception e)
    {
        return Log.getStackTraceString(e);
    }

    /**
     * Levels at or above logLevel pass, but 8 never passes either as a level or as logLevel, so
     * setting logLevel to 8 turns all logging off.
     */
    public static boolean isLoggable(int identifier){
        return	(identifier >= logLevel && (identifier != 8) && ( logLevel != 8));
    }

    public synchronized static void log(int identifier, String tag, String threadTag, String msg, int iFlag)
    {
        try
        {
            if (isLoggable(identifier))
            {
                if (msg == null)
                {
                    msg = "";
                }
                // Logcat gets the line even when no file is open.
                Log.println(identifier, tag, msg);
                if(null != logWriter)
                {
                    JSONObject logMsg = buildJsonEntry(identifier, tag, msg, threadTag, new Date(),iFlag);
                    logWriter.println(logMsg);
                    rotateLogIfNeeded();
                }
                else
                {
                    Log.println(identifier, "OM", "File handle is null");
                }
            }
        }
        catch (Exception ex)
        {
            Log.println(identifier, "OM", tag + "(" + Thread.currentThread().getId()
                    + ") log exception " + ex.getMessage());
        }
    }

    //  Message entry fields. Make sure they are as short as possible.
    static private final String FIELD_DATE = "d";
    static private final String FIELD_LOG_FLAGS = "f";
    static private final String FIELD_CALLER = "c";
    static private final String FIELD_TEXT = "l";
    static private final String FIELD_CONNECTIVITY = "t"; // T is for InTerface

    static public JSONObject buildJsonEntry(int identifier, String tag,
            String log, String indicator, Date date,  int iFlag) throws JSONException {
        JSONObject entry = new JSONObject();

        // Add The Date
        entry.put(FIELD_DATE, dateFormat.format(date));
        // Android levels VERBOSE to ERROR are 2 to 6 and index the string to give v, d, i, w or E;
        // any other level, such as ASSERT, prints '?'.
        char logLevelToPrint = (identifier >= 2 && identifier <= 6) ?
                "__vdiwE".charAt(identifier) : '?';
        int PID = android.os.Process.myPid();
        long TID = Thread.currentThread().getId();
        String threadInfo = Thread.currentThread().getName();
        // An INFO entry from pid 1234 on thread 1 named main with tag OM.X gives "i [1234-1-main]
        // OM.X".
        String threadDetails = logLevelToPrint + " [" + PID + "-" + TID + "-" + threadInfo + "] " + tag;
        // iFlag for error reporting
        if (iFlag != 0)
        {
            // Flags 1, 2 and 3 store E, H or C under f; any other nonzero flag stores nothing.
            switch(iFlag)
            {
                case 1:
                    entry.put(FIELD_LOG_FLAGS, "E");
                    break;
                case 2:
                    entry.put(FIELD_LOG_FLAGS, "H");
                    break;
                case 3:
                    entry.put(FIELD_LOG_FLAGS, "C");
                    break;
            }
        }

        entry.put(FIELD_CALLER, threadDetails);
        // The indicator is stored only when non-empty, and the callers in this class pass an empty
        // thread tag here.
        if (!StringUtils.isNullOrEmpty(indicator))
        {// Add the connectivity indicator
            entry.put(FIELD_CONNECTIVITY, indicator);
        }

        entry.put(FIELD_TEXT, log);
        return entry;
    }

    /**
     * Unlike createInstance, this always makes smartlog1 current whatever the modification times,
     * and if opening fails logWriter keeps its previous value.
     */
    public static void openLogFiles()
    {
        String loggingFolder;
        loggingFolder = appContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        currentLogFile = new CopyableFile(loggingFolder  + File.separator + smartLog1Name);
        otherLogFile = new CopyableFile(loggingFolder  + File.separator + smartLog2Name);
        try {
            logWriter = new PrintWriter(new FileWriter(currentLogFile,true));
        }
        catch (IOException e) {
            e("OM.Log", e.getMessage());
        }
    }
}
