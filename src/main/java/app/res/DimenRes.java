/*
 * Compile-time int resource IDs for Android resource lookups. The values must match the app's
 * compiled resource table. Because the fields are static final, each value is copied into its
 * callers at compile time, so a change here needs every user rebuilt.
 */
package app.res;

public final class DimenRes
{
	public static final int abc_config_activityDefaultDur = 0x7f0a0000;
	public static final int abc_config_activityShortDur = 0x7f0a0001;
	public static final int app_bar_elevation_anim_duration = 0x7f0a0004;
	public static final int bottom_sheet_slide_duration = 0x7f0a0007;
	public static final int cancel_button_image_alpha = 0x7f0a0008;
	public static final int config_tooltipAnimTime = 0x7f0a0009;
	public static final int design_snackbar_text_max_lines = 0x7f0a000a;
	public static final int google_play_services_version = 0x7f0a000c;
	public static final int hide_password_duration = 0x7f0a000d;
	public static final int number_of_list_items = 0x7f0a001a;
	public static final int show_password_duration = 0x7f0a001e;
	public static final int slider_side = 0x7f0a001f;
	public static final int status_bar_notification_info_maxnum = 0x7f0a002b;
}
