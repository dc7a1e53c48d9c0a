/*
 * Holds public static final int constants keyed by name. Most are set by initializers, and the
 * five cngt_tut values are set in a static block. The initialized ones are compile-time constants
 * that are inlined into classes using them, so changing a value requires rebuilding those classes.
 * The static-block ones are read at run time and cannot serve as switch case labels.
 */
package app.resources;

public final class ResourceIds {

    /**
     * Values in this run rise by one per name in declaration order, from 2131820567 to 2131820605,
     * which is 39 names.
     */
    public static final int abc_action_bar_home_description = 2131820567;
    public static final int abc_action_bar_up_description = 2131820568;
    public static final int abc_action_menu_overflow_description = 2131820569;
    public static final int abc_action_mode_done = 2131820570;
    public static final int abc_activity_chooser_view_see_all = 2131820571;
    public static final int abc_activitychooserview_choose_application = 2131820572;
    public static final int abc_capital_off = 2131820573;
    public static final int abc_capital_on = 2131820574;
    public static final int abc_font_family_body_1_material = 2131820575;
    public static final int abc_font_family_body_2_material = 2131820576;
    public static final int abc_font_family_button_material = 2131820577;
    public static final int abc_font_family_caption_material = 2131820578;
    public static final int abc_font_family_display_1_material = 2131820579;
    public static final int abc_font_family_display_2_material = 2131820580;
    public static final int abc_font_family_display_3_material = 2131820581;
    public static final int abc_font_family_display_4_material = 2131820582;
    public static final int abc_font_family_headline_material = 2131820583;
    public static final int abc_font_family_menu_material = 2131820584;
    public static final int abc_font_family_subhead_material = 2131820585;
    public static final int abc_font_family_title_material = 2131820586;
    public static final int abc_menu_alt_shortcut_label = 2131820587;
    public static final int abc_menu_ctrl_shortcut_label = 2131820588;
    public static final int abc_menu_delete_shortcut_label = 2131820589;
    public static final int abc_menu_enter_shortcut_label = 2131820590;
    public static final int abc_menu_function_shortcut_label = 2131820591;
    public static final int abc_menu_meta_shortcut_label = 2131820592;
    public static final int abc_menu_shift_shortcut_label = 2131820593;
    public static final int abc_menu_space_shortcut_label = 2131820594;
    public static final int abc_menu_sym_shortcut_label = 2131820595;
    public static final int abc_prepend_shortcut_label = 2131820596;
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
     * Blank finals: each must be assigned exactly once in the static block below, or the class
     * does not compile.
     */
    public static final int cngt_tut_back;
    public static final int cngt_tut_cancel;
    public static final int cngt_tut_finish;
    public static final int cngt_tut_grant;
    public static final int cngt_tut_next;
    /**
     * These last two values are set directly and are not consecutive with each other or with the
     * names above.
     */
    public static final int search_menu_title = 2131821204;
    public static final int status_bar_notification_info_overflow = 2131821276;

    static {
        // In declaration order these five take consecutive values from 2131820719 to 2131820723.
        // They are not constant expressions, so code that uses them reads the field rather than an
        // inlined copy.
        cngt_tut_back = 2131820719;
        cngt_tut_cancel = 2131820720;
        cngt_tut_finish = 2131820721;
        cngt_tut_grant = 2131820722;
        cngt_tut_next = 2131820723;
    }

}
