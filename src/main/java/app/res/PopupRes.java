package app.res;

/**
 * Holds one compile-time int resource ID, popup, used for Android resource lookups.
 */
public final class PopupRes
{
	public static final int popup = 0x7f0d0001;
}
