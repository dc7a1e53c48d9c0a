/*
 * Holds nine named int constants, each a distinct inlined literal. Their values run upward from
 * build to serverconfig, with a single gap right after build.
 */
package app.resources2;

public final class RawResIds {

    public static final int build =
            2131755028;

    public static final int demeterschema = 2131755030;
    public static final int logback = 2131755031;
    public static final int omclientconfig =
            2131755032;
    public static final int omconfig = 2131755033;
    public static final int open_mobile_profile = 2131755034;
    public static final int partnerconfig = 2131755035;
    public static final int profileconfig = 2131755036;
    public static final int serverconfig = 2131755037;
}
