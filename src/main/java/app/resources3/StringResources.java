/*
 * Holds int constants named after string resources as static final fields of a final class, so
 * callers read them directly without an instance. No field depends on another.
 */
package app.resources3;

/**
 * Resource constants used by this module.
 */

public final class StringResources {
    /**
     * The abc_ values rise by one through abc_activitychooserview_choose_application, then resume
     * one apart from abc_search_hint to abc_toolbar_collapse_description.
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
    public static final int answer = 2131820652;
    public static final int appbar_scrolling_view_behavior = 2131820658;
    /**
     * The four captcha entries take consecutive values, from captcha to captcha_title.
     */
    public static final int captcha = 2131820692;
    public static final int captcha_description = 2131820693;
    public static final int captcha_error = 2131820694;
    public static final int captcha_title = 2131820695;
    /**
     * status_bar_notification_info_overflow holds the largest value listed.
     */
    public static final int status_bar_notification_info_overflow = 2131821276;
}
