/*
 * Fixed integer codes, one per client parameter, held in each constant's public value field; the
 * codes are not contiguous, and 2 through 6 are unused.
 */
package app.analytics;

public enum ClientParam {

    IGNORE_BATTERY_OPTIMIZATIONS(1),
    Client_ID(7),
    Install_ID(8),
    Profile_ID(9),
    Credential_State(10),
    Activation_Params(11),
    Account_Params(12),
    User_Preferences(13),
    Usage_Limit(14),
    Speed_Test_Params(15),
    Connection_Params(16),
    LocationInfo_Params(17),
    Hotspot_Param(18),
    Extra_Params(19);

    public final int value;

    ClientParam(int value) {
        this.value = value;
    }
}
