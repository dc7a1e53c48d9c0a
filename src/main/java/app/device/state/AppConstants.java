/*
 * Holds the app name and the two kinds of usage limit.
 */
package app.device.state;

public class AppConstants {

    public enum LimitType {
        Time, Volume
    }

    public static String appName = "SampleApp";
}
