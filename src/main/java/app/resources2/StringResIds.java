/*
 * Holds named int constants with distinct literal values that the compiler inlines into each class
 * that reads them, so callers must be rebuilt after a change. Names are grouped by topic, not by
 * value, and declaration order does not follow numeric order.
 */
package app.resources2;

public final class StringResIds {

    /**
     * aca_key_value is listed first, yet it is numerically larger than every abc_ constant below
     * it.
     */
    public static final int aca_key_value =
            2131820608;
    /**
     * The abc_ values run consecutively here, then jump from
     * abc_activitychooserview_choose_application to abc_search_hint. Code must not step from one
     * id to the next by arithmetic.
     */
    public static final int abc_action_bar_home_description = 2131820567;
    public static final int abc_action_bar_up_description = 2131820568;
    public static final int abc_action_menu_overflow_description = 2131820569;
    public static final int abc_action_mode_done = 2131820570;
    public static final int abc_activity_chooser_view_see_all = 2131820571;
    public static final int abc_activitychooserview_choose_application = 2131820572;
    public static final int abc_search_hint = 2131820597;
    public static final int abc_searchview_description_clear = 2131820598;
    public static final int abc_searchview_description_query = 2131820599;
    public static final int abc_searchview_description_search = 2131820600;
    public static final int abc_searchview_description_submit = 2131820601;
    public static final int abc_searchview_description_voice = 2131820602;
    public static final int abc_shareactionprovider_share_with = 2131820603;
    public static final int abc_shareactionprovider_share_with_application = 2131820604;
    public static final int abc_toolbar_collapse_description = 2131820605;

    /**
     * activation_help_link_url and activation_logger_url are consecutive, as are captcha through
     * captcha_title below.
     */
    public static final int activation_help_link_url = 2131820637;
    public static final int activation_logger_url =
            2131820638;

    public static final int am_i_on_url =
            2131820651;
    public static final int answer = 2131820652;
    public static final int app_name = 2131820655;

    public static final int app_usage_other = 2131820657;
    public static final int appbar_scrolling_view_behavior = 2131820658;
    public static final int bite =
            2131820673;

    public static final int captcha = 2131820692;
    public static final int captcha_description = 2131820693;
    public static final int captcha_error = 2131820694;
    public static final int captcha_title = 2131820695;

    /**
     * The common_google_play_services values are consecutive, except that no constant here takes
     * the number between install_title and notification_ticker.
     */
    public static final int common_google_play_services_enable_button = 2131820724;
    public static final int common_google_play_services_enable_text = 2131820725;
    public static final int common_google_play_services_enable_title = 2131820726;
    public static final int common_google_play_services_install_button = 2131820727;
    public static final int common_google_play_services_install_text = 2131820728;
    public static final int common_google_play_services_install_title = 2131820729;
    public static final int common_google_play_services_notification_ticker = 2131820731;
    public static final int common_google_play_services_unknown_issue = 2131820732;
    public static final int common_google_play_services_unsupported_text = 2131820733;
    public static final int common_google_play_services_update_button = 2131820734;
    public static final int common_google_play_services_update_text = 2131820735;
    public static final int common_google_play_services_update_title = 2131820736;
    public static final int common_google_play_services_updating_text = 2131820737;
    public static final int common_google_play_services_wear_update_text = 2131820738;
    public static final int common_open_on_phone = 2131820739;
    public static final int common_signin_button_text = 2131820740;
    public static final int common_signin_button_text_long = 2131820741;
    public static final int connecting_notification_title = 2131820747;
    public static final int ds_reachability_domain = 2131820806;
    public static final int entity_name = 2131820819;
    /**
     * The byte-size unit names are not numbered by magnitude: exabyte is smaller than kilobyte,
     * and gigabyte is smaller than megabyte. A unit table must list each constant explicitly
     * instead of computing ids from a base.
     */
    public static final int exabyte =
            2131820829;
    public static final int ga_trackingId = 2131820870;
    public static final int gigabyte = 2131820877;

    public static final int hotspot_finder_url = 2131820881;
    /**
     * ipass_configuration_version and ipass_internal_version_number have adjacent values.
     * log_dump_version and log_version_code do not; they differ by four.
     */
    public static final int ipass_configuration_version = 2131820907;
    public static final int ipass_internal_version_number = 2131820908;
    public static final int kilobyte =
            2131820923;
    public static final int log_dump_version = 2131820933;
    public static final int log_upload_battery_threshold =
            2131820935;
    public static final int log_version_code = 2131820937;
    public static final int megabyte = 2131821010;
    public static final int petabyte =
            2131821118;
    /**
     * product_name, product_url and product_url_name are consecutive, while
     * privacy_policy_link_url sits two below product_name.
     */
    public static final int privacy_policy_link_url = 2131821146;
    public static final int product_name = 2131821148;
    public static final int product_url = 2131821149;

    public static final int product_url_name = 2131821150;

    public static final int response_sub_string =
            2131821184;
    public static final int sdk_trackerId = 2131821203;
    public static final int sendlogs_emailaddress = 2131821214;
    public static final int stale_log_time_limit = 2131821248;
    public static final int status_bar_notification_info_overflow = 2131821276;
    /**
     * target_class and terabyte hold adjacent values despite unrelated names, so value order
     * carries no meaning.
     */
    public static final int target_class = 2131821282;

    public static final int terabyte =
            2131821283;
    public static final int web_activation_url = 2131821366;

    /**
     * zetabyte holds the largest value in the class.
     */
    public static final int zetabyte =
            2131821386;
}
