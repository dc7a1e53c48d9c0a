/*
 * Writes log lines to logcat and, once createInstance has opened it, to an append-mode file in the
 * app's private LOG directory. error and info join their arguments before calling the synchronized
 * log method. sendLog shows an indefinite progress snackbar and builds request bodies for
 * Logs.zip, found in the first external files directory, and for the stored token. It then
 * schedules a LogUploadTask half a second later.
 */
package app.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;
import com.google.android.material.snackbar.Snackbar;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.telekom.premiumwifi.R;

import app.captcha.ui.PersistentSnackbar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class Logger2 {
    /**
     * SimpleDateFormat is not thread-safe; in this class it is only used inside the synchronized
     * log method.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    public static String fileName = "netclient.txt";
    public static PrintWriter writer;
    /**
     * Minimum level that passes; at its default of 0, every Android log level passes.
     */
    public static int level;

    public static synchronized void log(
            final int logLevel, final String tag, final String message) {

        try {
            // Messages below the threshold are dropped before they reach logcat or the file.
            if (logLevel < level) { return; }
            String msg = (message != null) ? message : "";
            android.util.Log.println(logLevel, tag, msg);
            if (writer != null) {
                StringBuilder line = new StringBuilder();

                // Line format is date, then pid/threadId/levelLetter/tag, then the message; for
                // example Log.INFO is 4, which indexes 'i' in the string.
                Date date = new Date();
                // one letter per level from VERBOSE to ERROR
                line.append(dateFormat.format(date))
                        .append(" ")
                        .append(android.os.Process.myPid())
                        .append("/")
                        .append(Thread.currentThread().getId())
                        .append("/")
                        .append((logLevel >= android.util.Log.VERBOSE && logLevel <= android.util.Log.ERROR)
                                ? "__vdiwE"
                                .charAt(logLevel) : '?')
                        .append("/")
                        .append(tag)
                        .append(" ")
                        .append(msg);

                writer.println(line.toString());
                // Flushing after each line keeps the file complete up to the last call if the
                // process dies.
                writer.flush();
            } else {
                android.util.Log.println(logLevel, "netclient", "File handle is null");
            }
        } catch (Exception e) {
            // Exceptions while formatting or writing are reported to logcat and swallowed, so they
            // do not reach callers.
            android.util.Log.println(logLevel, "netclient", tag + "(" + Thread.currentThread().getId() + ") log exception " + e.getMessage());
        }
    }

    public static void createInstance(Context context){
        File dir = context.getDir("LOG", Context.MODE_PRIVATE);
        File outFile = new File(dir, fileName);
        try {
            // true opens the file for appending and keeps lines from earlier sessions; if opening
            // fails, writer keeps its previous value.
            writer = new PrintWriter(new FileWriter(outFile, true));
        } catch (IOException e) {
            Log.e("Log", "Error opening log file " + e.getMessage());
        }
    }

    public static void sendLog(final Activity activity) {
        final PersistentSnackbar progress = PersistentSnackbar.make(activity,
                activity.getString(R.string.msg_sending_log), Snackbar.LENGTH_INDEFINITE);
        progress.show();

        String sdCardPath = null;
        final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(activity, null);
        // Only the first external files directory is used; a null array, an empty array or a null
        // first entry all mean no path.
        if (externalFilesDirs != null && externalFilesDirs.length > 0 && externalFilesDirs[0] != null) {
            sdCardPath = externalFilesDirs[0].getAbsolutePath();
        } else {
            Logger2.error("Log", "Default storage path is null. SDCARD possibly mounted");
        }

        if (sdCardPath == null) {
            Logger2.error("Log", "Cannot create logs. SDCARD unavailable");
            return;
        }
        String logZipPath =  sdCardPath + File.separator + "Logs.zip";

        try {
            // A failure here is only logged, and the upload is still prepared from the computed
            // Logs.zip path.
            SolleVel.extractLogs();
        } catch (SMCException e) {
            Log.println(Log.ERROR, "Log", e.getMessage());
        }

        final File file = new File(logZipPath);

        final ManagedConnectivity connectivity = ManagedConnectivity.Companion.getManagedConnectivity();
        // Create RequestBody instance from file
        final RequestBody requestFile = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                file
        );
        // The token comes from a stored preference and is sent as plain text alongside the file.
        final RequestBody token = RequestBody.create(
                MediaType.parse("text/plain"),
                PrefKey.ACA_TOKEN.getStringValue(activity)
        );
        final Timer timer = new Timer();


        // The 500 ms delay runs the upload on the Timer's own background thread rather than on the
        // caller's thread.
        timer.schedule(new LogUploadTask(connectivity, requestFile, token, progress, activity),
                500L);
    }

    /**
     * Appends each non-null argument followed by a space and skips nulls; joinArgs("a", null, 3)
     * gives "a 3 ", and null or no arguments give an empty string.
     */
    public static String joinArgs(Object... args) {
        StringBuilder stringBuilder = new StringBuilder();
        if (args != null) {
            for (Object e : args) {
                if (e != null) {
                    stringBuilder.append(e);
                    stringBuilder.append(" ");
                }
            }
        }
        return stringBuilder.toString();
    }

    public static void error(String tag, Object... message) {
        log(android.util.Log.ERROR, tag, joinArgs(message));
    }

    public static void info(String tag, Object... message) {
        log(android.util.Log.INFO, tag, joinArgs(message));
    }
}
