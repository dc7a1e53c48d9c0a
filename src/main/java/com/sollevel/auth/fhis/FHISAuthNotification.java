package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthNotification;

/**
 * Carries the result code of a finished FHIS login to the connection engine.
 */
public class FHISAuthNotification extends AuthNotification {

    public FHISAuthNotification(int resultCode) {
        super(resultCode);
    }
}
