package app.wlan.types;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Login method of a network. The ordinals are fixed: switches elsewhere dispatch on ordinal().
 */
public enum AccessType
{
    Other,
    Unknown,
    FHIS,
    FHIS2,
    GIS,
    DS,
    FLT2,
    GC,
    CG,
    PRP1,
    CUSTOM,
    X8021,
    FLT1;

    private static final List<AccessType> PREMIUM_AUTH_METHODS =
            Collections.unmodifiableList(Arrays.asList(GIS, GC, CG, FLT1, FLT2, X8021));

    /**
     * The methods that log in with the user's account (the usage type 1 methods of SMCWiFiNetwork).
     */
    public static List<AccessType> getPremiumAuthMethods()
    {
        return PREMIUM_AUTH_METHODS;
    }
}
