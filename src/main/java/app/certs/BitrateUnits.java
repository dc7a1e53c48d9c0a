package app.certs;

import app.units.SpeedUnit;

/**
 * Converts a rate in bit/s to the given unit.
 */
public final class BitrateUnits {

    public static double toUnit(double bitsPerSecond, SpeedUnit unit) {
        return bitsPerSecond / Math.pow(10.0, unit.exponent);
    }
}
