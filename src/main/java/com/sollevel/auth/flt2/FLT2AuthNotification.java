package com.sollevel.auth.flt2;

import com.sollevel.auth.AuthNotification;

/**
 * Authentication notification with an optional value, null by default, and a post-authentication
 * AmIOn flag, off by default.
 */
public class FLT2AuthNotification extends AuthNotification {

    public String notificationValue = null;
    // Indicate we need to perform an AmIOn after authentication
    public boolean postAuthAmIOn = false;

    public FLT2AuthNotification(int state) {
        super(state);
    }

    public void performPostAuthAmIOn(boolean isPerformPostAuthAmIOn) {
        postAuthAmIOn = isPerformPostAuthAmIOn;

    }
}
