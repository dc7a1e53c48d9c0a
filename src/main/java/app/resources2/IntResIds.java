/*
 * Holds four int constants assigned in a static block. They are therefore not compile-time
 * constants, and callers read them at runtime.
 */
package app.resources2;

public final class IntResIds {

    public static final int beta_customer;

    public static final int fhis_directories;

    public static final int packages_analytic_off;

    public static final int packages_ipass;

    static {
        beta_customer = 2130903041;
        fhis_directories = 2130903044;
        packages_analytic_off = 2130903046;
        packages_ipass = 2130903047;
    }
}
