/*
 * Global static switches: enabled starts true and verbose starts false.
 */
package e.l.flags;

import java.util.ArrayList;

public class FeatureFlags {
    private static final ArrayList<Object> FEATURE_ON_LIST = new ArrayList<>();
    public static boolean enabled = true;
    public static boolean verbose;
}
