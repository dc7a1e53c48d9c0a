/*
 * Authentication notification for GIS that adds a free-form notification value, a flag requesting
 * an AmIOn after authentication, and optional captcha details. These fields start as null or false
 * until callers set them.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

public class GisAuthNotification extends AuthNotification {

    public String notificationValue = null;
    /**
     * Indicates whether to perform an AmIOn after authentication
     */
    public boolean performPostAuthAmIOn = false;

    /**
     * Non-static inner class, so creating one needs an enclosing instance, as in notification.new
     * CaptchaDetails(name, value).
     */
    public class CaptchaDetails {
        public final String name;
        public final String value;

        public CaptchaDetails(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public CaptchaDetails captchaDetails = null;

    public GisAuthNotification(int state) {
        super(state);
    }

    public void setPerformPostAuthAmIOn(boolean isPerformPostAuthAmIOn) {
        performPostAuthAmIOn = isPerformPostAuthAmIOn;
    }
}
