/*
 * Holds fourteen named int constants, and all of their values are distinct. Each is a static final
 * literal, so the compiler copies its value into every class that reads it.
 */
package app.resources2;

public final class BoolResIds {

    public static final int abc_action_bar_embed_tabs =
            2131034113;
    public static final int abc_config_actionMenuItemAllCaps =
            2131034115;
    public static final int is_tablet =
            2131034123;
    public static final int production_build =
            2131034128;
    public static final int save_nb_networks =
            2131034129;
    public static final int show_auto_connect_control =
            2131034130;
    public static final int show_help =
            2131034131;
    public static final int stop_notification =
            2131034132;

    /**
     * A changed value here reaches other classes only after they are recompiled, because the old
     * literal was inlined into them.
     */
    public static final int allow_themis_probe =
            2131034116;

    public static final int default_bundle =
            2131034118;

    public static final int ds_logging =
            2131034119;
    public static final int ds_store_personal_creds_locally =
            2131034120;

	public static final int enable_activation_help_link =
            2131034121;

	public static final int iscore_brand =
            2131034124;
}
