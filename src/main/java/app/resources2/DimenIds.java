/*
 * Holds named int constants with distinct values, each a static final literal that the compiler
 * inlines into any class reading it.
 */
package app.resources2;

public final class DimenIds {

    public static final int abc_config_activityDefaultDur = 2131361792;
    public static final int abc_config_activityShortDur = 2131361793;
    public static final int activity_detection_interval = 2131361794;
    public static final int amion_db_max_size = 2131361795;

    /**
     * The numbering skips values: no constant here takes the number between amion_db_max_size and
     * autoconnect_disconnect_lag_interval. Code must not derive one id by adding to another.
     */
    public static final int autoconnect_disconnect_lag_interval = 2131361797;
    public static final int autoconnect_user_suspend_interval = 2131361798;

    public static final int cancel_button_image_alpha = 2131361800;
    public static final int design_snackbar_text_max_lines = 2131361802;
    /**
     * Declaration order doesn't follow numeric order. inherited_geofence_signal_level is larger
     * than google_play_services_version, which is declared after it.
     */
    public static final int inherited_geofence_signal_level = 2131361806;
    public static final int google_play_services_version = 2131361804;

    public static final int internal_memory_space = 2131361807;
    public static final int log_folder_size = 2131361808;

    public static final int max_interscan_interval = 2131361809;
    public static final int min_ac_dwell = 2131361810;
    public static final int min_ac_signal_level = 2131361811;

    public static final int min_signal_level = 2131361812;
    public static final int notification_snooze_timeout = 2131361817;

    public static final int relocation_interval = 2131361819;
    public static final int status_bar_notification_info_maxnum = 2131361835;

    /** The json string length limit for log upload. */
    public static final int send_log_json_size_limit =
            2131361820;

    /** Interval in seconds between service checks. */
    public static final int service_checker_interval_secs =
            2131361821;
}
