/*
 * Unit constants and conversions for measured byte counts and rates, built on powers of 1024.
 */
package com.fendatro.smartconnect.connection.speedtest;

public class DataHelper {
    public static final long SECONDS_TO_NANOS =  1000 * 1000 * 1000;
    public static final int BYTE = 1024;
    public static final double BYTE_TO_KILOBIT = 0.0078125;
    public static final double KILOBIT_TO_MEGABIT = 0.0009765625;
    public static final double BYTE_TO_KILOBYTE = 1.0 / BYTE;
    public static final int MEGABYTE = BYTE * BYTE;
    public static class DataRate {
        public double kilobits = 0;
        public double megabits = 0;
        public double bytes = 0;
        public double kilobyte = 0;
    }

    /**
     * Example: 131,072 bytes gives 1,024 kilobits, 128 kilobytes and 1 megabit.
     */
    public static DataRate convert(double bytes) {
        DataRate dataRate = new DataRate();
        double kilobits = bytes * BYTE_TO_KILOBIT;
        dataRate.bytes = bytes;
        dataRate.kilobits = kilobits;
        dataRate.kilobyte = bytes * BYTE_TO_KILOBYTE;
        dataRate.megabits = kilobits * KILOBIT_TO_MEGABIT;
        return dataRate;
    }
    
    /**
     * Scales a per-nanosecond ratio to per second in long arithmetic, truncating before widening
     * to double: 5,000 over 2,000,000,000 gives 2,500.0. A zero denominator throws
     * ArithmeticException, and numerators past about 9.2 billion overflow.
     */
    public static double calculate(long numerator, long denominator) {
        return numerator * SECONDS_TO_NANOS / denominator;
    }
}
