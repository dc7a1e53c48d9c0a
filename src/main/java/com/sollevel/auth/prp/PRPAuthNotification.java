/*
 * Carries a PRP login result code as an authentication notification.
 */
package com.sollevel.auth.prp;

import com.sollevel.auth.AuthNotification;

public class PRPAuthNotification extends AuthNotification {

    public PRPAuthNotification(int resultCode) {
        super(resultCode);
    }
}
