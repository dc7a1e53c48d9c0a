/*
 * Compile-time int IDs for string resources, passed to Context.getString to fetch localized text;
 * the location classes use the ls_ entries for toasts, labels and offline messages. Being static
 * final, each value is inlined into every caller at compile time, so changing one here without
 * rebuilding its callers leaves them holding the old ID. An ID that does not match the compiled
 * resource table makes getString throw Resources.NotFoundException.
 */
package app.res;

public final class StringRes
{
	public static final int Cancel = 0x7f110000;
	public static final int Ok = 0x7f110001;
	public static final int abc_action_bar_home_description = 0x7f110017;
	public static final int abc_action_bar_up_description = 0x7f110018;
	public static final int abc_action_menu_overflow_description = 0x7f110019;
	public static final int abc_action_mode_done = 0x7f11001a;
	public static final int abc_activity_chooser_view_see_all = 0x7f11001b;
	public static final int abc_activitychooserview_choose_application = 0x7f11001c;
	public static final int abc_capital_off = 0x7f11001d;
	public static final int abc_capital_on = 0x7f11001e;
	public static final int abc_font_family_body_1_material = 0x7f11001f;
	public static final int abc_font_family_body_2_material = 0x7f110020;
	public static final int abc_font_family_button_material = 0x7f110021;
	public static final int abc_font_family_caption_material = 0x7f110022;
	public static final int abc_font_family_display_1_material = 0x7f110023;
	public static final int abc_font_family_display_2_material = 0x7f110024;
	public static final int abc_font_family_display_3_material = 0x7f110025;
	public static final int abc_font_family_display_4_material = 0x7f110026;
	public static final int abc_font_family_headline_material = 0x7f110027;
	public static final int abc_font_family_menu_material = 0x7f110028;
	public static final int abc_font_family_subhead_material = 0x7f110029;
	public static final int abc_font_family_title_material = 0x7f11002a;
	public static final int abc_search_hint = 0x7f110035;
	public static final int abc_searchview_description_clear = 0x7f110036;
	public static final int abc_searchview_description_query = 0x7f110037;
	public static final int abc_searchview_description_search = 0x7f110038;
	public static final int abc_searchview_description_submit = 0x7f110039;
	public static final int abc_searchview_description_voice = 0x7f11003a;
	public static final int abc_shareactionprovider_share_with = 0x7f11003b;
	public static final int abc_shareactionprovider_share_with_application = 0x7f11003c;
	public static final int abc_toolbar_collapse_description = 0x7f11003d;
	public static final int appbar_scrolling_view_behavior = 0x7f110072;
	public static final int bottom_sheet_behavior = 0x7f110085;
	public static final int character_counter_pattern = 0x7f1100a0;
	public static final int common_google_play_services_enable_button = 0x7f1100b4;
	public static final int common_google_play_services_enable_text = 0x7f1100b5;
	public static final int common_google_play_services_enable_title = 0x7f1100b6;
	public static final int common_google_play_services_install_button = 0x7f1100b7;
	public static final int common_google_play_services_install_text = 0x7f1100b8;
	public static final int common_google_play_services_install_title = 0x7f1100b9;
	public static final int common_google_play_services_notification_ticker = 0x7f1100bb;
	public static final int common_google_play_services_unknown_issue = 0x7f1100bc;
	public static final int common_google_play_services_unsupported_text = 0x7f1100bd;
	public static final int common_google_play_services_update_button = 0x7f1100be;
	public static final int common_google_play_services_update_text = 0x7f1100bf;
	public static final int common_google_play_services_update_title = 0x7f1100c0;
	public static final int common_google_play_services_updating_text = 0x7f1100c1;
	public static final int common_google_play_services_wear_update_text = 0x7f1100c2;
	public static final int common_open_on_phone = 0x7f1100c3;
	public static final int common_signin_button_text = 0x7f1100c4;
	public static final int common_signin_button_text_long = 0x7f1100c5;
	public static final int entity_name = 0x7f110113;
	public static final int kilobyte = 0x7f11017b;
	public static final int km = 0x7f11017c;
	public static final int ls_add = 0x7f11018b;
	/**
	 * SaveResultTask shows this as a toast for result code 110, with no format argument, and hides
	 * the progress view.
	 */
	public static final int ls_already_saved_location = 0x7f11018c;
	public static final int ls_approximate_size = 0x7f11018d;
	public static final int ls_call = 0x7f11018e;
	public static final int ls_call_no_placeholder = 0x7f11018f;
	public static final int ls_couldnt_find_hotspot = 0x7f110190;
	/**
	 * LocationUpdateTask fetches this and sets it as the sliding fragment's location label each
	 * time a new location arrives while the fragment exists.
	 */
	public static final int ls_current_location = 0x7f110191;
	public static final int ls_done = 0x7f110192;
	public static final int ls_download_failed = 0x7f110193;
	public static final int ls_downloding_msg = 0x7f110194;
	public static final int ls_error = 0x7f110195;
	/**
	 * SaveResultTask formats this with its QueryCallback query for any result code other than 110,
	 * 111 and 114, and for a 112 that arrives without a location.
	 */
	public static final int ls_failed_to_save = 0x7f110196;
	public static final int ls_feedback = 0x7f110197;
	public static final int ls_geocoding_retry_message = 0x7f110198;
	public static final int ls_get_directions = 0x7f110199;
	public static final int ls_google_maps = 0x7f11019a;
	public static final int ls_hotspot_not_working = 0x7f11019b;
	public static final int ls_hotspots_here = 0x7f11019c;
	public static final int ls_hotspots_placeholder = 0x7f11019d;
	public static final int ls_internal_server_error = 0x7f11019e;
	public static final int ls_invalid_search_input = 0x7f11019f;
	public static final int ls_location = 0x7f1101a0;
	public static final int ls_location_information = 0x7f1101a1;
	public static final int ls_location_service_not_enabled = 0x7f1101a2;
	public static final int ls_manage_offline_locations = 0x7f1101a3;
	public static final int ls_map_size = 0x7f1101a4;
	public static final int ls_menu_delete = 0x7f1101a5;
	public static final int ls_menu_edit = 0x7f1101a6;
	public static final int ls_message1 = 0x7f1101a7;
	public static final int ls_message2 = 0x7f1101a8;
	public static final int ls_name_this_location = 0x7f1101a9;
	/**
	 * MoveCameraTask passes this pattern through String.format with the geocoded place text as the
	 * only argument. A single specifier in the pattern receives that text; a pattern with no
	 * specifier silently drops the text.
	 */
	public static final int ls_near_text = 0x7f1101aa;
	public static final int ls_network_error_message = 0x7f1101ab;
	public static final int ls_network_ssid = 0x7f1101ac;
	public static final int ls_no_hotspot_here = 0x7f1101ad;
	public static final int ls_no_map_available = 0x7f1101ae;
	public static final int ls_no_offline_location_available = 0x7f1101af;
	public static final int ls_no_record = 0x7f1101b0;
	public static final int ls_no_saved_locations = 0x7f1101b1;
	public static final int ls_offline = 0x7f1101b2;
	/**
	 * HotspotsLoadTask sets this as the sliding fragment's offline message when the hotspot
	 * response is empty and the getRenleLin layer exists.
	 */
	public static final int ls_offline_list_no_locations = 0x7f1101b3;
	public static final int ls_offline_list_search_locations = 0x7f1101b4;
	public static final int ls_offline_no_map_available = 0x7f1101b5;
	public static final int ls_other_feedback = 0x7f1101b6;
	public static final int ls_other_feedback_placeholder = 0x7f1101b7;
	public static final int ls_phone_not_available = 0x7f1101b8;
	public static final int ls_rename = 0x7f1101b9;
	public static final int ls_report_no_feedback_error = 0x7f1101ba;
	public static final int ls_report_problem = 0x7f1101bb;
	public static final int ls_reporter = 0x7f1101bc;
	public static final int ls_save_offline_locations = 0x7f1101bd;
	/**
	 * Fetched with location.name as its format argument; SaveResultTask shows it for code 112 only
	 * when a location is present.
	 */
	public static final int ls_saved_location = 0x7f1101be;
	public static final int ls_saved_location_desc = 0x7f1101bf;
	/**
	 * Toast text for save result code 114, taking no format argument; the progress view is hidden
	 * alongside it.
	 */
	public static final int ls_saved_location_max_limit_reached = 0x7f1101c0;
	public static final int ls_saved_locations = 0x7f1101c1;
	public static final int ls_search_hint = 0x7f1101c2;
	public static final int ls_searching_googleplace = 0x7f1101c3;
	public static final int ls_show_direction_with = 0x7f1101c4;
	/**
	 * Formatted with the QueryCallback query for result code 111, the one save result that shows
	 * the progress view rather than hiding it.
	 */
	public static final int ls_starting_to_download = 0x7f1101c5;
	public static final int ls_submit = 0x7f1101c6;
	public static final int ls_trouble_pinpointing_location = 0x7f1101c7;
	public static final int ls_weblink = 0x7f1101c8;
	public static final int ls_weblink_not_available = 0x7f1101c9;
	public static final int ls_wrong_address = 0x7f1101ca;
	public static final int ls_wrong_network_name = 0x7f1101cb;
	public static final int ls_your_saved_locations = 0x7f1101cc;
	public static final int megabyte = 0x7f1101d2;
	public static final int mi = 0x7f1101d8;
	public static final int password_toggle_content_description = 0x7f110232;
	public static final int path_password_eye = 0x7f110233;
	public static final int path_password_eye_mask_strike_through = 0x7f110234;
	public static final int path_password_eye_mask_visible = 0x7f110235;
	public static final int path_password_strike_through = 0x7f110236;
	public static final int search_menu_title = 0x7f110294;
	public static final int status_bar_notification_info_overflow = 0x7f1102dc;
}
