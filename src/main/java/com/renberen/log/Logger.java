package com.renberen.log;

import android.os.Parcelable;

/**
 * Log handed to the captcha screen in its intent; it writes the screen's progress lines.
 */
public interface Logger extends Parcelable {
    void info(String message);
}
