package app.units;

/**
 * Decimal prefixes for bit rates: the power of ten each stands for and its symbol.
 */
public enum SpeedUnit {
    NONE(0, ""),
    KILO(3, "k"),
    MEGA(6, "M"),
    GIGA(9, "G"),
    TERA(12, "T");

    public final int exponent;
    public final String suffix;

    SpeedUnit(int exponent, String suffix) {
        this.exponent = exponent;
        this.suffix = suffix;
    }
}
