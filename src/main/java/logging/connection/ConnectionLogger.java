/*
 * Static logging front end that tags each line with a shared transaction id. incrementCounter
 * builds that id from a counter persisted in shared preferences, the level methods pass it to
 * Logger2 with each message, and collectLog hands a connection record to JsonLogCollector and then
 * clears the id. The static context must be set before incrementCounter or collectLog runs.
 */
package logging.connection;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.ApplicationPrefs;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.diagnostics.accumulator.Accumulator;
import app.log.JsonLogCollector;
import app.log.LogType;
import app.wlan.types.ConnectionEventType;

public class ConnectionLogger {
    /**
     * Empty means no transaction id is set; collectLog and resetTransactionId both put it back to
     * empty.
     */
    public static String transactionId = "";
    public static Context context;

    /**
     * accumulator must be non-null, since copy() is called on it; authEvent is true only for
     * LOGIN_FAILED and LOGIN_SUCCESS.
     */
    public static void collectLog(String serviceName, final String message, Accumulator accumulator, ConnectionEventType type, int status) {
        i("ConnectionLog", "SQM ConnectionStatusCode=" + status);
        boolean authEvent = (type == ConnectionEventType.LOGIN_FAILED || type == ConnectionEventType.LOGIN_SUCCESS);
        JsonLogCollector.getInstance(context).collectLogs("connection", transactionId, serviceName, message, null,
                accumulator.copy(), authEvent, true);
        transactionId = "";
    }

    /**
     * Reads the stored counter, adds one and stores the result, storing 0 instead when it reaches
     * 9999; the id still uses the unwrapped number. E.g. a stored 9998 gives connectionId 9999,
     * stores 0 and sets the id to the CONNECTION code followed by 9999; the next call yields 1.
     * The return value is always 0.
     */
    public static synchronized int incrementCounter() {
        SharedPreferences sp = ApplicationPrefs.getInstance(context).context
                .getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        int connectionId = sp.getInt("connection", 0) + 1;
        SharedPreferences.Editor editor = ApplicationPrefs.getInstance(context).context
                .getSharedPreferences("log_pref", Context.MODE_PRIVATE).edit();
        // Counter wraps around at 9999
        if (connectionId == 9999) {
            editor.putInt("connection", 0);
        } else {
            editor.putInt("connection", connectionId);
        }
        // commit writes synchronously, so the next call, itself serialized by synchronized, reads
        // the new value.
        editor.commit();
        transactionId = LogType.CONNECTION.code + connectionId;
        return 0;
    }

    public static void logDiagInfo(String tag, Object... args) {
        String message = Logger2.getConcatenatedString(Logger2.getConcatenatedString(args));
        Logger2.logTS(4, false, tag, transactionId,
                message);
    }

    /**
     * Same as logDiagInfo except for the true flag passed to Logger2.logTS.
     */
    public static void logDiagInfoEx(String tag, Object... args) {
        String message = Logger2.getConcatenatedString(Logger2.getConcatenatedString(args));
        Logger2.logTS(4, true, tag, transactionId,
                message);
    }

    /**
     * Levels 2 to 6 used by the methods below match android.util.Log's VERBOSE to ERROR values.
     */
    public static void log(int logLevel, String tag, Object... args) {
        String message = Logger2.getConcatenatedString(args);
        Logger2.log(logLevel, tag, transactionId, message);
    }

    public static void v(String tag, Object... args) {
        log(2, tag, Logger2.getConcatenatedString(args));
    }

    public static void d(String tag, Object... args) {
        log(3, tag, Logger2.getConcatenatedString(args));
    }

    public static void i(String tag, Object... args) {
        log(4, tag, Logger2.getConcatenatedString(args));
    }

    /**
     * Filters the concatenated message through AppUtils with the given priority, then logs it at
     * info level, passing priority on to Logger2.
     */
    public static void i(int priority, String tag, Object... args) {
        String FITLERED_STRING = AppUtils.getLogFilteredString(Logger2.getConcatenatedString(args), priority);
        Logger2.log(4, tag, transactionId, FITLERED_STRING, priority);
    }

    public static void w(String tag, Object... args) {
        log(5, tag, Logger2.getConcatenatedString(args));
    }

    public static void e(String tag, Object... args) {
        log(6, tag, Logger2.getConcatenatedString(args));
    }

    // Long names of the level methods, as most callers write them
    public static void verbose(String tag, Object... args) {
        v(tag, args);
    }

    public static void debug(String tag, Object... args) {
        d(tag, args);
    }

    public static void info(String tag, Object... args) {
        i(tag, args);
    }

    public static void info(int priority, String tag, Object... args) {
        i(priority, tag, args);
    }

    public static void warn(String tag, Object... args) {
        w(tag, args);
    }

    public static void error(String tag, Object... args) {
        e(tag, args);
    }

    public static void resetTransactionId() {
        transactionId = "";
    }
}
