package app.usage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// Stands in for the usage stores' date helper: dates as "yyyy-MM-dd" text, which sorts in date order.
public class DateUtil {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentDateString() {
        return format(DATE_FORMAT, Calendar.getInstance());
    }

    public static String getCurrentTimeString() {
        return format(TIME_FORMAT, Calendar.getInstance());
    }

    // the date the given number of days before today
    public static String getDateString(int daysBack) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysBack);
        return format(DATE_FORMAT, cal);
    }

    // the start of the current billing period, which begins on the given day of the month
    public static String getStartBillingDateString(int startDay) {
        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.DAY_OF_MONTH) < startDay) {
            cal.add(Calendar.MONTH, -1);
        }
        cal.set(Calendar.DAY_OF_MONTH, Math.min(startDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return format(DATE_FORMAT, cal);
    }

    private static String format(String pattern, Calendar cal) {
        return new SimpleDateFormat(pattern, Locale.US).format(cal.getTime());
    }
}
