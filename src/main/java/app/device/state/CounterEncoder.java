package app.device.state;

/**
 * Writes the dialer counter of a session id as a fixed number of base-64 digits, most significant
 * first and padded with '0'. The digits are 0-9, A-Z, a-z, '-' and '_', all of them safe inside
 * an NAI. Only the low digits are kept when the counter needs more than the given width.
 */
public class CounterEncoder {
    public static final String DIGITS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";

    public static String getEncodedCounter(long counter, int width) {
        char[] out = new char[width];
        long value = counter;
        for (int i = width - 1; i >= 0; i--) {
            out[i] = DIGITS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(out);
    }
}
