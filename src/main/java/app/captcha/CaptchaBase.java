/*
 * Shared captcha state (answer, size, bitmap, last glyph position) and logging that does nothing
 * until logger is set.
 */
package app.captcha;

import android.graphics.Bitmap;

import com.renberen.log.Logger;

public abstract class CaptchaBase {

	public String answer = "";

	public int width;

	public int height;

	public Bitmap bitmap;

	public int charX = 0, charY = 0;

	public static Logger logger = null;

	public static void log(String msg) {
		if (logger != null) {
			logger.info(msg);
		}
	}
}
